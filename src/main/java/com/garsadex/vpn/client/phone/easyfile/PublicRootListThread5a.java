/*
 * Background thread that lists the root path "/" through the public activity's fileManager,
 * passing 5 as the third argument.
 */
package com.garsadex.vpn.client.phone.easyfile;

class PublicRootListThread5a extends Thread
{
	private final EsPublicFileActivity activity;
	
	PublicRootListThread5a(EsPublicFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		activity.fileManager.listDirectory("/", true, 5);
	}
}
