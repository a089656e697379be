/*
 * Background thread that lists the path of the ESFile given at construction with flag true, using
 * the activity's existing file manager.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.ESFile;

class ListSelectedFileThread extends Thread {

	final EsLocalFileActivity activity;

	final ESFile file;

	ListSelectedFileThread(EsLocalFileActivity activity, ESFile file) {
		this.activity = activity;
		this.file = file;
	}

	@Override
	public void run() {
		activity.fileManager.listDirectory(this.file.getPath(), true);
	}
}
