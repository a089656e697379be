/*
 * Runs LogActivity.exportLogFile off the main thread and stores the returned file name on the
 * activity. It returns the status code the export writes into a one-element array. onPostExecute
 * dismisses the shared progress dialog and shows dialog 4 for null or failCode, 5 for
 * noStorageCode, and 3 otherwise.
 */
package com.garsadex.vpn.client.phone;

import android.os.AsyncTask;

class LogPrepareTask extends AsyncTask<Void, Integer, Integer> {

	final LogActivity activity;
	
	LogPrepareTask(LogActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Integer doInBackground(Void... args) {
		int[] outresult = new int[1];
		activity.packedLogName = activity.exportLogFile(outresult);
		
		return outresult[0];
	}
	
	@Override
	protected void onPostExecute(Integer res) {
		LogActivity.progressDialog.dismiss();
		if (null == res || activity.failCode == res) {
			activity.showDialog(4);
		} else if (activity.noStorageCode == res) {
			activity.showDialog(5);
		} else {
			activity.showDialog(3);
		}
	}
}
