package com.garsadex.vpn.client.phone.easyfile;

class PersonalListPathThread extends Thread
{
	private final EsPersonalFileActivity activity;
	private final String path;
	
	PersonalListPathThread(EsPersonalFileActivity activity, String path)
	{
		this.activity = activity;
		this.path = path;
	}
	
	@Override
	public void run()
   {
		// A non-null savedCurrentDir takes precedence, and the constructor's path is then ignored.
		if (activity.savedCurrentDir != null)
		{
			activity.fileManager.listDirectory(activity.savedCurrentDir, true);
		}
		else
		{
			activity.fileManager.listDirectory(path, true);
		}
   }
}
