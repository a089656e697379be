/*
 * Background thread that lists "/" through the personal activity's file manager with flag true and
 * argument 7.
 */
package com.garsadex.vpn.client.phone.easyfile;

class ListRootPersonalThread extends Thread {

	final EsPersonalFileActivity activity;

	ListRootPersonalThread(EsPersonalFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.fileManager.listDirectory("/", true, 7);
	}
}
