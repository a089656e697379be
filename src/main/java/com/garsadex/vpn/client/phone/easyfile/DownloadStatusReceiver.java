/*
 * Result listener that forwards a transfer intent to EsDownLoadActivity only when the intent's
 * file_path extra matches the activity's filePath.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.Intent;

import com.garsadex.vpn.client.phone.easyfile.data.ResultListener;

class DownloadStatusReceiver implements ResultListener {

	final EsDownLoadActivity activity;

	DownloadStatusReceiver(EsDownLoadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Intent intent) {
		String downloadFilePath = intent.getStringExtra("file_path");
		// Intents without file_path are skipped by the null test; the activity's filePath must be
		// non-null or equals throws.
		if (downloadFilePath != null && this.activity.filePath.equals(downloadFilePath)) {
			activity.handleTransferIntent(intent);
		}
	}
}
