/*
 * Background thread that builds and initialises a new CloudFM for the share activity. It then
 * lists the activity's destinationDir.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.CloudFM;

class ShareCloudListThread extends Thread
{
	private final EsShareActivity activity;
	
	ShareCloudListThread(EsShareActivity activity)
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
