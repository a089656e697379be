/*
 * On any button click, hides the keyboard, sends the activity back to pre-auth and purges the
 * shared timer. The purge removes only tasks already cancelled, leaving scheduled ones in place.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;

import java.util.Timer;

class TimerClickListener implements DialogInterface.OnClickListener
{
    final AuthActivity activity;

    final View view;

    final Timer timer;

    TimerClickListener(AuthActivity activity, View view, Timer timer)
    {
        this.activity = activity;
        this.view = view;
        this.timer = timer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.hideKeyboard(this.view);
        this.activity.requestPreAuth();
        this.timer.purge();
    }
}
