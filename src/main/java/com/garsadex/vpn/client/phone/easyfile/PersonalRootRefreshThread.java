/*
 * Background thread that lists the root path "/" through the activity's fileManager, passing 8 as
 * the third argument.
 */
package com.garsadex.vpn.client.phone.easyfile;

class PersonalRootRefreshThread extends Thread
{
	private final EsPersonalFileActivity activity;
	
	PersonalRootRefreshThread(EsPersonalFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		activity.fileManager.listDirectory("/", true, 8);
	}
}
