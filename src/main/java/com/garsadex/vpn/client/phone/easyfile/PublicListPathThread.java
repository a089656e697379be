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
		// A non-null savedCurrentDir wins; only the fallback path listing passes false.
		if (activity.savedCurrentDir != null)
		{
			activity.fileManager.listDirectory(activity.savedCurrentDir, true);
		}
		else
		{
			activity.fileManager.listDirectory(path, false);
		}
   }
}
