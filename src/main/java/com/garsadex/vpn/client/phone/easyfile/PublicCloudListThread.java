/*
 * Background thread that builds and initialises a new CloudFM for the public-file activity. It
 * then lists the activity's destinationDir.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.CloudFM;

class PublicCloudListThread extends Thread
{
	private final EsPublicFileActivity activity;
	
	PublicCloudListThread(EsPublicFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		CloudFM fm = new CloudFM(activity, activity);
		fm.init();
		// destinationDir is read when the thread runs, not when it is constructed.
		fm.listDirectory(activity.destinationDir, true);
	}
}
