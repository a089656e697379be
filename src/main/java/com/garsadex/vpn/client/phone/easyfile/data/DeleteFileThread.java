/*
 * Background thread that passes the listener's file list to its BaseFM's deleteFile, off the UI
 * thread.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

class DeleteFileThread extends Thread {
	final DeleteConfirmListener clickListener;

	DeleteFileThread(DeleteConfirmListener pParent) {
		this.clickListener = pParent;
	}

	@Override
	public void run() {
		clickListener.fm.deleteFile(clickListener.files);
	}

}
