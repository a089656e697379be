package com.garsadex.vpn.client.phone.easyfile;

class PublicListPathThread extends Thread
{
	private final EsPublicFileActivity activity;
	private final String path;
	
	PublicListPathThread(EsPublicFileActivity activity, String path)
	{
		this.activity = activity;
		this.path = path;
	}
	
	@Override
	public void run()
   {
		// A non-null pendingSearch wins; only the fallback path listing passes false.
		if (activity.pendingSearch != null)
		{
			activity.fileManager.listDirectory(activity.pendingSearch, true);
		}
		else
		{
			activity.fileManager.listDirectory(path, false);
		}
   }
}
