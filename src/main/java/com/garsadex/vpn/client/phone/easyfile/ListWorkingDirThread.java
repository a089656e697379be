/*
 * Background thread that lists the activity's savedPath with flag true and extra argument 7.
 */
package com.garsadex.vpn.client.phone.easyfile;

class ListWorkingDirThread extends Thread {

	final EsLocalFileActivity activity;

	ListWorkingDirThread(EsLocalFileActivity aThis) {
		this.activity = aThis;
	}

	@Override
	public void run() {
		activity.fileManager.listDirectory(activity.savedPath, true, 7);

	}
}
