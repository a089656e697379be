/*
 * Background thread that lists the activity's savedPath with flag true and extra argument 8.
 */
package com.garsadex.vpn.client.phone.easyfile;

class ListLocalCurrentThread extends Thread {

	final EsLocalFileActivity activity;

	ListLocalCurrentThread(EsLocalFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.fileManager.listDirectory(activity.savedPath, true, 8);
	}
}
