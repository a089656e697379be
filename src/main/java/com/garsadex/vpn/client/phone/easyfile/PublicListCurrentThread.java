/*
 * Background thread that lists the directory held in the public activity's searchOriginDir field
 * through its shared fileManager.
 */
package com.garsadex.vpn.client.phone.easyfile;

class PublicListCurrentThread extends Thread
{
	private final EsPublicFileActivity activity;
	
	PublicListCurrentThread(EsPublicFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
   {
		// The field is read when run executes, not at construction.
		activity.fileManager.listDirectory(activity.searchOriginDir, true);
   }
}
