/*
 * When the dialog is cancelled, this cancels the given AsyncTask with interruption allowed, so a
 * running background step may be interrupted; onCancelled then runs instead of onPostExecute.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.os.AsyncTask;

class TaskCancelListener implements DialogInterface.OnCancelListener{
	final LogActivity activity;
	final AsyncTask	task;
	TaskCancelListener(LogActivity activity, AsyncTask task) {
		this.activity = activity;
		this.task = task;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
	}
}
