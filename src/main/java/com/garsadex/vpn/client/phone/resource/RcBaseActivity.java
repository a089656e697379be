/*
 * Base for RC screens. It applies the Material light theme on newer Android versions, sets up an
 * optional URL bar that opens typed addresses, and builds two dialogs by id for starting a PPTP
 * link. Enter in the URL bar's edit text reaches onKey, which hands the text to
 * RcResourceHandler.openUrl.
 */
package com.garsadex.vpn.client.phone.resource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.resource.RcResourceHandler;
import com.garsadex.vpn.client.service.work.ClientTypeHolder;

import java.util.Timer;

/**
* RC页面的基活动，实现了基本的对于Android而言通用的功能
*/
public class RcBaseActivity extends BaseActivity implements View.OnKeyListener
{
    protected Timer refreshTimer = null;

    protected void setupGlobalBar()
    {
        boolean isGobalSearch_on = FavoriteManager.getInstance().isGlobalSearchOn();

        View urlGroup = findViewById(R.id.globalUrlBar);
        // Layouts without the URL bar skip all setup.
        if( urlGroup == null )
        {
            return ;
        }

        // In emm mode the bar is removed from its parent, not just hidden, so later lookups by id
        // no longer find it.
        if (ClientTypeHolder.getInstance().isEmm())
        {
            // emm组件时隐藏URL栏
            urlGroup.setVisibility(View.GONE);
            ((ViewGroup)urlGroup.getParent()).removeView(urlGroup);
            return ;
        }

        // With global search off the bar is removed the same way.
        if (!isGobalSearch_on)
        {
            ((ViewGroup)urlGroup.getParent()).removeView(urlGroup);
        }
        else
        {
            urlGroup.setVisibility(View.VISIBLE);
            EditText editText = (EditText)findViewById(R.id.globalUrlEditText);
            // Enter in the field goes to onKey below, and the button passes the same field to
            // HostInputClickListener.
            editText.setOnKeyListener(this);

            ImageButton imageButton = (ImageButton)findViewById(R.id.globalUrlImageButton);
            imageButton.setOnClickListener( new HostInputClickListener(this, editText) );
        }
    }

    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Subclasses that call setContentView after super.onCreate get this theme for their
        // inflated views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        }
    }

    protected Dialog onCreateDialog(int id)
    {
        // Ids other than 18 and 19 return null.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id)
        {
            // Id 18 is a non-cancelable indeterminate spinner shown while PPTP starts; id 19
            // reports that the start failed and offers only an OK button.
            case 18:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.rcnav_starting_pptp));
                ((ProgressDialog)dialog).setCancelable(false);
                ((ProgressDialog)dialog).setIndeterminate(true);
                break;
            case 19:

                builder.setTitle(getString(R.string.rcnav_start_pptp_fail));
                builder.setPositiveButton(getString(R.string.ok), null);
                dialog = builder.create();

                break;

            default:
                break;
        }

        return dialog;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        boolean ret = false;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Only key-down opens the URL and consumes the key, so the key-up of the same
                // press returns false. The view is cast to EditText because setupGlobalBar sets
                // this listener only on the URL field.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    String url = ((EditText)view).getText().toString();
                    RcResourceHandler.openUrl(this, url);
                    ret = true;
                }
                break;

            default:
                break;
        }

        return ret;
    }

}
