package com.garsadex.vpn.client.service.easyfile;

import com.garsadex.vpn.client.service.data.FavoriteManager;

import java.util.ArrayList;

/**
 * The files opened lately, kept by FavoriteManager (which also clears and removes them).
 */
public class RecentFM
{
	private static RecentFM instance = null;
	private DelegateListener listener = null;

	public static synchronized RecentFM getInstance()
	{
		if (instance == null)
		{
			instance = new RecentFM();
		}
		return instance;
	}

	public void setListener(DelegateListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The recent files, the latest first.
	 */
	public ArrayList<ESFile> getRecentFileList()
	{
		return FavoriteManager.getInstance().getRecentFiles();
	}

	/**
	 * Puts the file first in the recent files.
	 */
	public void recordRecentFile(ESFile file)
	{
		FavoriteManager.getInstance().addRecentFile(file);
	}
}
