/*
 * On dialog cancel, hides the keyboard, returns the activity to pre-auth and purges the timer.
 * purge only drops already cancelled tasks from its queue and does not stop the timer.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;

import java.util.Timer;

class TimerCancelListener implements DialogInterface.OnCancelListener
{
    final AuthActivity activity;

    final View view;

    final Timer timer;

    TimerCancelListener(AuthActivity activity, View view, Timer timer)
    {
        this.activity = activity;
        this.view = view;
        this.timer = timer;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        this.activity.hideKeyboard(this.view);
        this.activity.requestPreAuth();
        this.timer.purge();
    }
}
