package com.garsadex.vpn.client.phone.easyfile;

class PersonalSearchThread extends Thread
{
	private final EsPersonalFileActivity activity;
	private final String keyword;
	
	PersonalSearchThread(EsPersonalFileActivity activity, String keyword)
	{
		this.activity = activity;
		this.keyword = keyword;
	}
	
	@Override
	public void run()
	{
		// The order matters: savedCurrentDir becomes the current path before the search runs.
		activity.fileManager.setCurrentAbsolutePath(activity.savedCurrentDir);
		activity.fileManager.search(keyword);
	}
}
