/*
 * Background thread that lists the root path "/" through the activity's fileManager, passing 5 as
 * the third argument.
 */
package com.garsadex.vpn.client.phone.easyfile;

class PersonalRootLoadThread extends Thread
{
	private final EsPersonalFileActivity activity;
	
	PersonalRootLoadThread(EsPersonalFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		activity.fileManager.listDirectory("/", true, 5);
	}
}
