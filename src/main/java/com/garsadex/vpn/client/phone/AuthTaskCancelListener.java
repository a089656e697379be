/*
 * Cancels the given auth task when its progress dialog is cancelled, with interruption, so
 * onCancelled runs instead of onPostExecute.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

import com.garsadex.vpn.client.service.utils.logger.Log;

class AuthTaskCancelListener implements DialogInterface.OnCancelListener
{
    final AuthTask task;

    AuthTaskCancelListener(AuthTask task)
    {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        Log.c(AuthActivity.TAG, "Authentication cancelling.");
        task.cancel(true);
    }
}
