/*
 * Puts the favorites screen into search layout (code 3) when the search field gains focus. Losing
 * focus changes nothing.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

class FavoriteSearchFocusListener implements View.OnFocusChangeListener
{
	final FavoriteActivity activity;

	FavoriteSearchFocusListener(FavoriteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus)
		{
			activity.setFavorLayout(3);
		}
	}
}
