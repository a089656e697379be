/*
 * Dialog button handler that only dismisses the dialog. It ignores which button was pressed and
 * leaves the recent files untouched.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class RecentDismissDialogListener implements DialogInterface.OnClickListener
{
	private final EsRecentFileActivity activity;
	
	RecentDismissDialogListener(EsRecentFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
