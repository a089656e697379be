/*
 * Background thread that lists one entry's path through the activity's shared fileManager, passing
 * true as the second argument.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.ESFile;

class PersonalListEntryThread extends Thread
{
	private final EsPersonalFileActivity activity;
	private final ESFile file;
	
	PersonalListEntryThread(EsPersonalFileActivity activity, ESFile file)
	{
		this.activity = activity;
		// Only the ESFile reference is stored; its path is read when run executes.
		this.file = file;
	}
	
	@Override
	public void run()
	{
		activity.fileManager.listDirectory(file.getPath(), true);
	}
}
