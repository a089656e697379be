/*
 * Click handler that shows the clean dialog only when the adapter returns a non-null, non-empty
 * item list. Otherwise the click does nothing.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

import java.util.ArrayList;

class RecentSelectionClickListener implements View.OnClickListener
{
	private final EsRecentFileActivity activity;
	
	RecentSelectionClickListener(EsRecentFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
   {
		ArrayList selections = activity.recentAdapter.getItems();
		if(selections != null && selections.size() > 0)
		{
			activity.showCleanDialog();
		}
   }
}
