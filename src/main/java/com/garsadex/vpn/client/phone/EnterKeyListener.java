/*
 * Key listener that treats an Enter key down as a click on the same view through the activity's
 * onClick and consumes it; the key up and all other keys pass through.
 */
package com.garsadex.vpn.client.phone;

import android.view.KeyEvent;
import android.view.View;

// 输入回车事件处理
class EnterKeyListener implements View.OnKeyListener
{
    final ConnectActivity activity;

    EnterKeyListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_ENTER == keyCode))
        {
            this.activity.onClick(v);
            return true;
        }
        
        return false;
    }

}
