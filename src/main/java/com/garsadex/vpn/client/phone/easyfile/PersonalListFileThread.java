/*
 * Background thread that lists the chosen file's path through the activity's shared fileManager,
 * passing true as the second argument.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.ESFile;

class PersonalListFileThread extends Thread
{
	private final EsPersonalFileActivity activity;
	private final ESFile file;
	
	PersonalListFileThread(EsPersonalFileActivity activity, ESFile file)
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
