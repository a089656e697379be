/*
 * Background thread that lists one entry's path through the public activity's shared fileManager,
 * passing true as the second argument.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.ESFile;

class PublicListEntryThread extends Thread
{
	private final EsPublicFileActivity activity;
	private final ESFile file;
	
	PublicListEntryThread(EsPublicFileActivity activity, ESFile file)
	{
		this.activity = activity;
		// Only the ESFile reference is kept; its path is read when run executes.
		this.file = file;
	}
	
	@Override
	public void run()
	{
		activity.fileManager.listDirectory(file.getPath(), true);
	}
}
