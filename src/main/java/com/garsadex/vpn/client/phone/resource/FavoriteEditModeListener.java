/*
 * Puts the favorites screen into edit mode (layout code 1) and disables the context menu, then
 * redraws whichever view is visible.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

class FavoriteEditModeListener implements View.OnClickListener
{
	final FavoriteActivity activity;

	FavoriteEditModeListener(FavoriteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.setFavorLayout(1);

		// This must be set before the redraw, because RcListAdapter shows star toggles only while
		// the flag is true.
		activity.contextMenuDisabled = true;

		if (activity.gridLayout.getVisibility() == View.GONE)
		{
			activity.refreshListView();
		}
		else
		{
			activity.buildPages();
		}
	}
}
