/*
 * Cancels pending authentication or logs out in the background while a spinner is shown, then
 * reloads the activity from the returned state. It takes the same activity auth lock as AuthTask,
 * so it waits for a running auth to finish. It keeps its session in pendingAuth until the work is
 * done.
 */
package com.garsadex.vpn.client.phone;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.garsadex.vpn.client.service.auth.AuthSession;
import com.garsadex.vpn.client.service.utils.logger.Log;

class LogoutTask extends AsyncTask<Void, Void, Bundle>
{
    final AuthActivity activity;

    private ProgressDialog progressDialog = null;

    LogoutTask(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected Bundle doInBackground(Void... params)
    {
        return cancelLogout(params);
    }

    protected Bundle cancelLogout(Void... params)
    {
        Log.c(AuthActivity.TAG, "Cancel/Logout task executed.");
        // Same block-then-close pattern as AuthTask, so this waits for the lock to open and then
        // holds it.
        this.activity.authLock.block();
        this.activity.authLock.close();

        Log.c(AuthActivity.TAG, "Cancel/Logout task started.");
        // Session type -1 is used for cancel and logout; execute runs on this background thread,
        // and getResult is read after it returns.
        this.activity.pendingAuth = AuthSession.create(-1);
        this.activity.pendingAuth.execute();

        Bundle resp = this.activity.pendingAuth.getResult();
        Log.c(AuthActivity.TAG, "Cancel/Logout done.");

        this.activity.pendingAuth = null;
        this.activity.authLock.open();

        return resp;
    }

    @Override
    protected void onPostExecute(Bundle result)
    {
        onLogoutResult(result);
    }

    protected void onLogoutResult(Bundle result)
    {
        // The dialog was created in onPreExecute, which runs before this.
        this.progressDialog.dismiss();
        this.progressDialog = null;

        // A null result is reported as a timeout and closes the activity without reloading state.
        if (null == result)
        {
            Toast.makeText(activity, R.string.auth_error_timeout, Toast.LENGTH_LONG).show();
            this.activity.finish();
            return;
        }

        Log.d(AuthActivity.TAG, "Cancel/Logout task succeed.");
        this.activity.loadSavedState(result);
    }

    @Override
    protected void onPreExecute()
    {
        // -1 marks the pending type as cancel/logout; ReloadClickListener compares against this
        // value.
        this.activity.pendingAuthType = -1;
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(this.activity.getString(R.string.waiting));
        this.progressDialog.setTitle("");
        this.progressDialog.show();
    }

    // Used for canceling auth and logging out.
}
