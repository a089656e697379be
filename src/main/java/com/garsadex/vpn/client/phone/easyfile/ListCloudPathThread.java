/*
 * Background thread that creates and initialises a new CloudFM, then lists the activity's
 * destinationDir with flag true.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.CloudFM;

class ListCloudPathThread extends Thread {

	final EsLocalFileActivity activity;

	ListCloudPathThread(EsLocalFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		CloudFM cloudFM = new CloudFM(activity, activity);
		cloudFM.init();
		cloudFM.listDirectory(activity.destinationDir, true);
	}
}
