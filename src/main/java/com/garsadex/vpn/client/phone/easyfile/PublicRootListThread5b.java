/*
 * Background thread that lists "/" through the public activity's fileManager with 5 as the third
 * argument, the same call the 5a thread makes.
 */
package com.garsadex.vpn.client.phone.easyfile;

class PublicRootListThread5b extends Thread
{
	private final EsPublicFileActivity activity;
	
	PublicRootListThread5b(EsPublicFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		activity.fileManager.listDirectory("/", true, 5);
	}
}
