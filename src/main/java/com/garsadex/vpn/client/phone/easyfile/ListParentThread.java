/*
 * Background thread that passes the literal path ".." with flag true to the activity's file
 * manager.
 */
package com.garsadex.vpn.client.phone.easyfile;

class ListParentThread extends Thread {

	final EsLocalFileActivity activity;

	ListParentThread(EsLocalFileActivity aThis) {
		activity = aThis;
	}

	@Override
	public void run() {
		activity.fileManager.listDirectory("..", true);
	}
}
