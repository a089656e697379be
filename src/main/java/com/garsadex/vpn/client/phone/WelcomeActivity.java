/*
 * Launcher entry screen that forwards straight to ConnectActivity. onCreate applies the Material
 * light theme on API 21 and above. It then either finishes because it is a duplicate launch, or
 * clears the AutologinActivity pending-login and auto-login flags, starts ConnectActivity without
 * animation and finishes. The pause, resume and stop handlers act on workController only when it
 * is set.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.work.WorkController;
import com.garsadex.vpn.client.service.work.view.LoadingView;

public class WelcomeActivity extends Activity
{
    private WorkController workController = null;
    private static final String LOG_TAG = "WelcomeActivity";
    private LoadingView loadingView = null;
    public Boolean hasWindowFocus = false;

    /**
     * When this activity is not its task's root and was started by a launcher MAIN intent, an
     * earlier task already exists. Finishing returns the user to that task instead of stacking a
     * second copy. The method returns true only in that case.
     */
    private boolean finishIfDuplicateTask()
    {
        if (!this.isTaskRoot())
        {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action != null && action.equals(Intent.ACTION_MAIN))
            {
                Log.info(LOG_TAG,
                        "Detected vulnerable new task, finish to go back to the previous task.");
                finish();
                return true;
            }
        }
        return false;
    }

    private void startConnectActivity()
    {
        Log.info(LOG_TAG,
                "Start ec with normal type.");
        if(finishIfDuplicateTask())
        {
            return;
        }
        final Intent connIntent = new Intent(this, ConnectActivity.class);
        connIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Clearing these static flags means a later type 0 or type 2 logout in
        // SvpnActivity.onLoggedOut routes to ConnectActivity.
        AutologinActivity.hasPendingLogin = false;
        AutologinActivity.autoLogin = false;

        startActivity(connIntent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.info(LOG_TAG, "onCreate...");
        if (Build.VERSION.SDK_INT >= 21) { // 5.0
            setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        }
        startConnectActivity();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (workController != null)
        {
            workController.setActive(false);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.info(LOG_TAG, "onResume...");
        if (workController != null)
        {
            workController.setActive(true);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The controller is released only when the activity is finishing, not on an ordinary stop
        // such as switching apps.
        if (this.isFinishing())
        {
            Log.info(LOG_TAG, "is finishing...");
            if (workController != null)
            {
                workController.release();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        Log.info(LOG_TAG,
                "onWindowFocusChanged hasFocus is :" + hasFocus);
        // A public field that mirrors the latest window focus value.
        hasWindowFocus = hasFocus;

    }
}
