/*
 * Background thread that lists the chosen file's path through the public activity's shared
 * fileManager, passing true as the second argument.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.ESFile;

class PublicListFileThread extends Thread
{
	private final EsPublicFileActivity activity;
	private final ESFile file;
	
	PublicListFileThread(EsPublicFileActivity activity, ESFile file)
	{
		this.activity = activity;
		// getPath is called when the thread runs, not here.
		this.file = file;
	}
	
	@Override
	public void run()
	{
		activity.fileManager.listDirectory(file.getPath(), true);
	}
}
