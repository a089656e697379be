/*
 * Click handler whose only action is to ask the share activity to show its new-folder dialog.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

class ShareStartClickListener implements View.OnClickListener
{
	private final EsShareActivity activity;
	
	ShareStartClickListener(EsShareActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.showNewFolderDialog();
	}
}
