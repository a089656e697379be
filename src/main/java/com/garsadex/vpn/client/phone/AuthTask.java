/*
 * Runs one authentication request in the background while a spinner dialog is shown. onPreExecute
 * shows the dialog. doInBackground waits for the activity's shared auth lock, hands the request to
 * a worker thread and polls until the worker ends or the task is cancelled, then releases the
 * lock. onPostExecute dismisses the dialog and passes the request to the activity. After a cancel,
 * onCancelled runs instead and returns to pre-auth unless the activity is finishing.
 */
package com.garsadex.vpn.client.phone;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.garsadex.vpn.client.service.auth.AuthSession;
import com.garsadex.vpn.client.service.utils.logger.Log;

class AuthTask extends AsyncTask<Bundle, Void, AuthSession>
{
    final AuthActivity activity;

    AuthSession request;

    public AuthTask(AuthActivity activity, AuthSession request)
    {
        this.activity = activity;
        this.request = request;
    }

    @Override
    protected AuthSession doInBackground(Bundle... params)
    {
        return authenticate(params);
    }

    protected AuthSession authenticate(Bundle... params)
    {
        Log.c(AuthActivity.TAG, "Authentication task executed.");
        // block waits until an earlier auth or logout task opens the lock, and close shuts it
        // again so later tasks wait until this one reopens it.
        this.activity.authLock.block();
        this.activity.authLock.close();
        Log.d(AuthActivity.TAG, String.format("Authentication task started. (type: %d)", this.request.getType()));
        // pendingAuth exposes the running request to the activity until it is cleared below.
        this.activity.pendingAuth = this.request;
        Thread authThread = new AuthThread(this, params);
        authThread.start();

        // Joins in 50 ms steps so a cancel is seen within about 50 ms; this loop never interrupts
        // the worker thread itself.
        while (authThread.isAlive() && !this.isCancelled())
        {
            try
            {
                // The interrupt from cancel(true) lands here and is swallowed, and the loop
                // condition then sees isCancelled.
                authThread.join(50);
            }
            catch (InterruptedException ex)
            {
                // Ignored.
            }
        }

        AuthSession result;
        if (this.isCancelled())
        {    // Auth cancelled by user.
            Log.c(AuthActivity.TAG, "Authentication cancelled.");
            result = null;
        }
        else
        {
            Log.c(AuthActivity.TAG, "Authentication done.");
            result = this.request;
        }

        // Cleared and reopened on both the cancel and the success path, so the next task waiting
        // in block can proceed.
        this.activity.pendingAuth = null;
        this.activity.authLock.open();

        return result;
    }

    @Override
    protected void onPostExecute(AuthSession result)
    {
        onAuthResult(result);
    }

    protected void onAuthResult(AuthSession result)
    {
        if (null != this.activity.progressDialog && this.activity.progressDialog.isShowing())
        {
            this.activity.progressDialog.dismiss();
        }

        this.activity.progressDialog = null;
        this.activity.processAuthResult2(result);
    }

    @Override
    protected void onPreExecute()
    {
        this.activity.progressDialog = new ProgressDialog(this.activity);
        this.activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.activity.progressDialog.setTitle("");
        // The message is picked from the static autoLogin flag as it stands when the task starts.
        if (AutologinActivity.autoLogin) {
            this.activity.progressDialog.setMessage(this.activity.getString(R.string.dingtalk_auth));
        } else {
            this.activity.progressDialog.setMessage(this.activity.getString(R.string.waiting));
        }
        this.activity.progressDialog.setCancelable(true);
        // Cancelling the dialog cancels this task, which ends the polling loop in authenticate.
        this.activity.progressDialog.setOnCancelListener(new AuthTaskCancelListener(this));
        this.activity.progressDialog.show();
    }

    @Override
    protected void onCancelled()
    {
        // After a cancel, this runs in place of onPostExecute, so the dialog is cleaned up here
        // instead.
        activity.progressDialog.dismiss();
        activity.progressDialog = null;

        if (!activity.isFinishing())
        {
            activity.requestPreAuth();
        }
    }
}
