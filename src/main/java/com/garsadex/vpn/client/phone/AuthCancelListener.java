/*
 * Cancels the activity's running auth task when a dialog is cancelled, logging first and passing
 * true so the task's background thread is interrupted.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

import com.garsadex.vpn.client.service.utils.logger.Log;

class AuthCancelListener implements DialogInterface.OnCancelListener
{
    final AuthActivity activity;

    AuthCancelListener(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        Log.c(AuthActivity.TAG, "Authentication cancelled.");
        this.activity.authTask.cancel(true);
    }
}
