/*
 * Clears the favorites search field when clicked. Unlike FavoriteSearchClearListener, it does not
 * change the layout or hide the keyboard.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

class FavoriteClearTextListener implements View.OnClickListener
{
	final FavoriteActivity activity;

	FavoriteClearTextListener(FavoriteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.searchKeyEdit.setText("");
	}
}
