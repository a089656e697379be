/*
 * When Enter is pressed in the search field, hides the soft keyboard and passes the field's text
 * to RcResourceHandler.search.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garsadex.vpn.client.service.resource.RcResourceHandler;

class FavoriteSearchKeyListener implements View.OnKeyListener
{
	final FavoriteActivity activity;

	FavoriteSearchKeyListener(FavoriteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_ENTER)
		{
			// Only the key-down event acts, so one Enter press runs the search once instead of on
			// both down and up.
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				Context context = v.getContext();

				InputMethodManager inputManager = (InputMethodManager)context.getSystemService(
					Context.INPUT_METHOD_SERVICE);

				inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

				RcResourceHandler.search(activity, activity.searchKeyEdit.getText().toString());
			}
		}

		// Returning false leaves the key event unconsumed, so default handling still sees it.
		return false;
	}
}
