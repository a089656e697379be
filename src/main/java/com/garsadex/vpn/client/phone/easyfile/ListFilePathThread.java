/*
 * Background thread that lists the given file's path with the activity's existing file manager,
 * rather than with a new CloudFM.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.ESFile;

class ListFilePathThread extends Thread {

	final EsLocalFileActivity activity;

	final ESFile file;

	ListFilePathThread(EsLocalFileActivity activity , ESFile file) {
		this.activity = activity;
		this.file = file;
	}

	@Override
	public void run() {
		activity.fileManager.listDirectory(this.file.getPath(), true);
	}
}
