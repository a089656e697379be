/*
 * Click handler that finishes EsDownLoadActivity without cancelling any task, unlike
 * CancelDownloadListener.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

class FinishActivityListener implements View.OnClickListener {

	final EsDownLoadActivity activity;

	FinishActivityListener(EsDownLoadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.finish();

	}
}
