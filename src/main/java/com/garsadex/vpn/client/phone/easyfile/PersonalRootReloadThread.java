/*
 * Background thread that lists "/" through the activity's fileManager with 5 as the third
 * argument, the same call the load thread makes.
 */
package com.garsadex.vpn.client.phone.easyfile;

class PersonalRootReloadThread extends Thread
{
	private final EsPersonalFileActivity activity;
	
	PersonalRootReloadThread(EsPersonalFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
   {
		activity.fileManager.listDirectory("/", true, 5);
   }
}
