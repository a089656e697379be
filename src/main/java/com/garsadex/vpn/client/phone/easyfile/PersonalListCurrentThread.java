/*
 * Background thread that lists the directory held in the activity's searchOriginDir field through
 * the activity's shared fileManager.
 */
package com.garsadex.vpn.client.phone.easyfile;

class PersonalListCurrentThread extends Thread
{
	private final EsPersonalFileActivity activity;
	
	PersonalListCurrentThread(EsPersonalFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
   {
		// searchOriginDir is read when run executes, not when the thread is constructed.
		activity.fileManager.listDirectory(activity.searchOriginDir, true);
   }
}
