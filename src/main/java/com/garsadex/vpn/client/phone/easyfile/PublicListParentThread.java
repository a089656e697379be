/*
 * Background thread that lists the relative path ".." through the public activity's shared
 * fileManager instead of an absolute path.
 */
package com.garsadex.vpn.client.phone.easyfile;

class PublicListParentThread extends Thread
{
	private final EsPublicFileActivity activity;
	
	PublicListParentThread(EsPublicFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
   {
		activity.fileManager.listDirectory("..", true);
   }
}
