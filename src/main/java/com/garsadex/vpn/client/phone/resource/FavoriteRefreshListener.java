/*
 * On click, sets layout code 4, toggles the icon mode, then switches to the favorite tab.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

class FavoriteRefreshListener implements View.OnClickListener
{
	final FavoriteActivity activity;

	FavoriteRefreshListener(FavoriteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.setFavorLayout(4);

		activity.toggleIconMode();
		activity.switchTab(activity.favoriteTab);
	}
}
