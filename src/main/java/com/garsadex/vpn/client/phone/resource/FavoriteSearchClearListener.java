/*
 * Cancels a favorites search: sets layout code 5, empties the search field and hides the soft
 * keyboard.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class FavoriteSearchClearListener implements View.OnClickListener
{
	final FavoriteActivity activity;

	FavoriteSearchClearListener(FavoriteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.setFavorLayout(5);

		activity.searchKeyEdit.setText("");

		Context context = activity.searchKeyEdit.getContext();

		InputMethodManager inputManager = (InputMethodManager)context.getSystemService(
			Context.INPUT_METHOD_SERVICE);

		// Hides the keyboard using the search field's window token. Flag 0 passes no extra hide
		// conditions.
		inputManager.hideSoftInputFromWindow(activity.searchKeyEdit.getWindowToken(), 0);
	}
}
