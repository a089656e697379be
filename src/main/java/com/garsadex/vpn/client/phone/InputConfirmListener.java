/*
 * On the dialog button, hides the keyboard, submits the typed SMS code as entered, without
 * trimming, and purges the shared timer.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.util.Timer;

class InputConfirmListener implements DialogInterface.OnClickListener
{
    final AuthActivity activity;

    final View view;

    final EditText text;

    final Timer timer;

    InputConfirmListener(AuthActivity activity, View view, EditText text, Timer timer)
    {
        this.activity = activity;
        this.view = view;
        this.text = text;
        this.timer = timer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.hideKeyboard(this.view);
        String code = text.getText().toString();
        this.activity.submitSmsCode(code);
        // purge only removes already cancelled tasks from the timer's queue; it does not cancel
        // tasks still scheduled.
        this.timer.purge();
    }
}
