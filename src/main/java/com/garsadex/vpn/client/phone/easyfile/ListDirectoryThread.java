/*
 * Background thread started by ConfirmRefreshListener that relists the activity's savedPath with
 * flag true.
 */
package com.garsadex.vpn.client.phone.easyfile;

class ListDirectoryThread extends Thread {

	final ConfirmRefreshListener parentListener;

	ListDirectoryThread(ConfirmRefreshListener parentListener) {
		this.parentListener = parentListener;
	}

	@Override
	public void run() {
		parentListener.activity.fileManager.listDirectory(parentListener.activity.savedPath, true);
	}
}
