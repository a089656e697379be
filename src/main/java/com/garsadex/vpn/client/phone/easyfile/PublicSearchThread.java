package com.garsadex.vpn.client.phone.easyfile;

class PublicSearchThread extends Thread
{
	private final EsPublicFileActivity activity;
	private final String keyword;
	
	PublicSearchThread(EsPublicFileActivity activity, String keyword)
	{
		this.activity = activity;
		this.keyword = keyword;
	}
	
	@Override
	public void run()
	{
		// savedCurrentDir becomes the current path first, so the search starts there.
		activity.fileManager.setCurrentAbsolutePath(activity.savedCurrentDir);
		activity.fileManager.search(keyword);
	}
}
