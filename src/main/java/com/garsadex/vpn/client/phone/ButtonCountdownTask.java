/*
 * Timer task that on each tick posts a ButtonCountdownUpdater to the UI thread, so the button is
 * only touched there and not on the timer thread.
 */
package com.garsadex.vpn.client.phone;

import android.widget.Button;

import java.util.TimerTask;

// 短信验证按钮计时器
class ButtonCountdownTask extends TimerTask
{   
    final AuthActivity activity;
    Button button;
    
    public ButtonCountdownTask(AuthActivity activity, Button button)
    {
        this.activity = activity;
        this.button = button;
    }
    
    @Override
    public void run()
    {
        this.activity.runOnUiThread(new ButtonCountdownUpdater(this));
    }
    
}
