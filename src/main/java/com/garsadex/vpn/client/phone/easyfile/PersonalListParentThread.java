/*
 * Background thread that lists the relative path ".." through the activity's shared fileManager
 * instead of an absolute path.
 */
package com.garsadex.vpn.client.phone.easyfile;

class PersonalListParentThread extends Thread
{
	private final EsPersonalFileActivity activity;
	
	PersonalListParentThread(EsPersonalFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
   {
		activity.fileManager.listDirectory("..", true);
   }
}
