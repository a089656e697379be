/*
 * Background thread that has the activity's file manager delete the adapter's selected files, as
 * read when run starts.
 */
package com.garsadex.vpn.client.phone.easyfile;

class DeleteFileThread extends Thread {

	final ConfirmDeleteListener parentListener;

	DeleteFileThread(ConfirmDeleteListener parentListener) {
		this.parentListener = parentListener;
	}

	@Override
	public void run() {
		parentListener.activity.fileManager.deleteFile(parentListener.activity.fileListAdapter.getSelectedFiles());
	}
}
