/*
 * Background thread that builds a new CloudFM with the local activity as both constructor
 * arguments. It calls init before listing the given file's path with flag true.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.ESFile;

class ListCloudFileThread extends Thread {

	final EsLocalFileActivity activity;

	final ESFile file;

	ListCloudFileThread(EsLocalFileActivity activity, ESFile file) {
		this.activity = activity;
		this.file = file;
	}

	@Override
	public void run() {
		CloudFM cloudFM = new CloudFM(this.activity, this.activity);
		cloudFM.init();
		cloudFM.listDirectory(this.file.getPath(), true);
	}
}
