/*
 * Starts a new SMS send task on each tap of the obtain button. It holds the button and the shared
 * timer the task uses for its resend countdown.
 */
package com.garsadex.vpn.client.phone;

import android.view.View;
import android.widget.Button;

import java.util.Timer;

class SmsObtainClickListener implements View.OnClickListener
{
    final AuthActivity activity;

    final Button button;

    final Timer timer;

    SmsObtainClickListener(AuthActivity activity, Button button, Timer timer)
    {
        this.activity = activity;
        this.button = button;
        this.timer = timer;
    }

    @Override
    public void onClick(View view)
    {
        new SmsSendTask(this, view).execute(new Void[0]);
    }
}
