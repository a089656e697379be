/*
 * Leaves edit mode: sets layout code 2, re-enables the context menu, then switches back to the
 * favorite tab.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

class FavoriteNormalModeListener implements View.OnClickListener
{
	final FavoriteActivity activity;

	FavoriteNormalModeListener(FavoriteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.setFavorLayout(2);

		activity.contextMenuDisabled = false;
		activity.switchTab(activity.favoriteTab);
	}
}
