/*
 * Background thread that lists the root path "/" through the public activity's fileManager,
 * passing 8 as the third argument.
 */
package com.garsadex.vpn.client.phone.easyfile;

class PublicRootListThread8 extends Thread
{
	private final EsPublicFileActivity activity;
	
	PublicRootListThread8(EsPublicFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		activity.fileManager.listDirectory("/",true,8);
	}
}
