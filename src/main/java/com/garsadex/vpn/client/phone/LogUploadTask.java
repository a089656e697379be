/*
 * Exports the log, uploads the file over HTTP to the service's report URL or to a fixed default,
 * and reads a submission id from the response into the activity. The background step returns the
 * export status when no file name comes back, 4112 when the file is missing, null on any send or
 * id failure, and 0 on success. onPostExecute maps these codes to dialogs 6, 1, 5 or, after saving
 * the id, 2. Once an upload has been attempted, the exported file is deleted on each exit path.
 */
package com.garsadex.vpn.client.phone;

import android.os.AsyncTask;

import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.io.File;

class LogUploadTask extends AsyncTask<Void, Integer, Integer> {
	
	final LogActivity activity;
	String response = null;

	/**
	 * Kept as a field so deleteLogFile can remove the export from any of the exit paths that
	 * follow the upload.
	 */
	String logFilePath = null;
	
	LogUploadTask(LogActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Integer doInBackground(Void... args) {

		int[] outresult = new int[1];
		logFilePath = activity.exportLogFile(outresult);
		
		// No file name means the export failed; its own status is passed through so onPostExecute
		// can tell no-storage apart from plain failure.
		if (null == logFilePath) {
			return outresult[0];
		}
		
		File file = new File(logFilePath);
		if (!file.exists()) {
			// 4112: the exported log file is missing
			return 4112;
		}

		Log.d("Log", String.format("begin to send log:%s.", file));
		HttpConnect	conn = new HttpConnect();
		conn.addRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		conn.addRequestHeader("ACCEPT-CHARSET", "gzip");
		conn.setUploadFile(file);
		
		try {
			String submitUrl = ClientService.getInstance().getLogReportUrl();
			if (submitUrl == null || submitUrl.equals(""))
				submitUrl = "https://update1.example/sslupdate/androidreport.php";
			Log.d("Log", String.format("send log to:%s", submitUrl));
			response = conn.requestStringWithURL(submitUrl, null);
		} catch (Exception e) {
			Log.error("Log", "fail to send log.", e);
			deleteLogFile();
			return null;
		}
		
		// A null or empty body counts as failure in the same way as an exception, returning null
		// so that dialog 1 is shown.
		if (null == response || response.equals("")) {
			Log.error("Log", "fail to request service.");
			deleteLogFile();
			return null;
		}

		activity.submitId = activity.extractBugId(response);
		Log.d("Log", String.format("response:\n%s get id:%s", response, activity.submitId));
		if (null == activity.submitId || activity.submitId.equals("")) {
			deleteLogFile();
			return null;
		}

		deleteLogFile();
		return 0;
	}
	
	private void deleteLogFile() {
		if (null != logFilePath) {
			File file = new File(logFilePath);
			file.delete();
		}
	}
	
	@Override
	protected void onPostExecute(Integer res) {
		LogActivity.progressDialog.dismiss();
		// Tested before failCode, so code 4112 always gets dialog 6.
		if(null != res && res == 4112) {
			activity.showDialog(6);
		} else if (null == res || activity.failCode == res) {
			activity.showDialog(1);
		} else if (activity.noStorageCode == res) {
			activity.showDialog(5);
		} else {
			// Any other non-null code reaches this branch, including 0 from a finished upload; the
			// id extracted in doInBackground is saved before dialog 2 is shown.
			activity.saveLastSubmitId(activity.submitId);
			activity.showDialog(2);
		}
	}
}
