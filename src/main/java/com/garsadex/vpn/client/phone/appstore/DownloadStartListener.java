/*
 * Dialog button handler that starts downloading the app, marks it as downloading with zero
 * progress, registers it under the returned download id and redraws the all-apps list.
 */
package com.garsadex.vpn.client.phone.appstore;

import android.content.DialogInterface;

import com.garsadex.vpn.client.service.appstore.AppInfo;
import com.garsadex.vpn.client.service.utils.logger.Log;

class DownloadStartListener implements DialogInterface.OnClickListener {

	final AppInfo app;
	final AppStoreActivity activity;

	DownloadStartListener(AppStoreActivity activity, AppInfo app2) {
		this.activity = activity;
		app = app2;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		long downloadId = activity.mDownloader.download(app.getDownloadUrl());
        Log.d("AppStore.AppStoreActivity", "downloadId: "+downloadId);
        app.setDownloadId(downloadId);
        // The old status is kept before it becomes 3, the state AppsListAdapter shows with a
        // cancel label and percentage.
        app.setPreviousStatus(app.getStatus());
        app.setStatus(3);
        app.setProgress(0.0f);
        activity.mDownloadList.put(downloadId, app);
        activity.mListAdapter.notifyDataSetChanged();
	}

}
