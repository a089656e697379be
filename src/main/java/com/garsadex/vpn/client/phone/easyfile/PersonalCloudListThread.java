/*
 * Background thread that creates a new CloudFM, passing the personal-file activity as both
 * arguments. It initialises the manager and then lists the given file's path.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.ESFile;

class PersonalCloudListThread extends Thread
{
	private final EsPersonalFileActivity activity;
	private final ESFile file;
	
	PersonalCloudListThread(EsPersonalFileActivity activity, ESFile file)
	{
		this.activity = activity;
		this.file = file;
	}
	
	@Override
	public void run()
	{
		// The manager lives only in this thread's local variable, and init is called before
		// listDirectory.
		CloudFM fm = new CloudFM(activity, activity);
		fm.init();
		fm.listDirectory(file.getPath(), true);
	}
}
