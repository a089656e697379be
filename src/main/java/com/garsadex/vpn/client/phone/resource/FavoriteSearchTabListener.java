/*
 * Switches the favorites screen into search layout (code 3) on click. FavoriteSearchFocusListener
 * sets the same state on focus.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

class FavoriteSearchTabListener implements View.OnClickListener
{
	final FavoriteActivity activity;

	FavoriteSearchTabListener(FavoriteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.setFavorLayout(3);
	}
}
