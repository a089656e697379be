/*
 * Background thread that lists "/" through the local activity's file manager with flag true and
 * argument 5.
 */
package com.garsadex.vpn.client.phone.easyfile;

class ListRootThread extends Thread {

	final EsLocalFileActivity activity;

	ListRootThread(EsLocalFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.fileManager.listDirectory("/", true, 5);
	}
}
