/*
 * Dialog confirm handler that clears the recent files kept by the FavoriteManager singleton. It
 * then asks the recent-file activity to refresh its list.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

import com.garsadex.vpn.client.service.data.FavoriteManager;

class RecentConfirmDialogListener implements DialogInterface.OnClickListener
{
	private final EsRecentFileActivity activity;
	
	RecentConfirmDialogListener(EsRecentFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		FavoriteManager.getInstance().clearRecentFiles();
		// The refresh runs after the clear, on every click, whichever button was pressed.
		activity.refreshList();
	}
}
