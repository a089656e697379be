/*
 * Background thread for the personal screen that creates and initialises a new CloudFM, then lists
 * destinationDir with flag true.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.CloudFM;

class ListPersonalPathThread extends Thread {

	final EsPersonalFileActivity activity;

	ListPersonalPathThread(EsPersonalFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		CloudFM cloudFM = new CloudFM(activity, activity);
		cloudFM.init();
		cloudFM.listDirectory(activity.destinationDir, true);
	}
}
