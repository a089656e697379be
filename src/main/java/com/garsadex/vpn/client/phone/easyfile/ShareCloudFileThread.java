/*
 * Background thread that creates a new CloudFM, passing the share activity as both arguments. It
 * initialises the manager and then lists the given file's path.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.ESFile;

class ShareCloudFileThread extends Thread
{
	private final EsShareActivity activity;
	private final ESFile file;
	
	ShareCloudFileThread(EsShareActivity activity,ESFile file)
	{
		this.activity = activity;
		this.file = file;
	}
	
	@Override
	public void run()
   {
		// The manager is local to this thread, and init must run before listDirectory.
		CloudFM fm = new CloudFM(activity, activity);
		fm.init();
		fm.listDirectory(file.getPath(), true);
   }
}
