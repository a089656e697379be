/*
 * Adds or removes one resource map in the FavoriteManager favorites when its row's star icon is
 * tapped, and swaps the icon to match.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.Map;

class FavorToggleListener implements View.OnClickListener
{
	final RcListAdapter adapter;
	final Map item;
	final RcListViewHolder holder;

	FavorToggleListener(RcListAdapter adapter, Map item, RcListViewHolder holder)
	{
		this.adapter = adapter;
		this.item = item;
		this.holder = holder;
	}

	@Override
	public void onClick(View v)
	{
		Log.trace();

		// Whether the map is already a favorite decides the direction. The icon is switched before
		// removal, and removeFavorite's result is not checked.
		if (FavoriteManager.getInstance().getFavorites().contains(item))
		{
			holder.getFavorView().setImageResource(R.drawable.es_list_unfavor);

			FavoriteManager.getInstance().removeFavorite(item);
		}
		else
		{
			// If addFavorite returns false, the icon stays unchanged and a toast shows the
			// favorite_limit string formatted with 64.
			if(FavoriteManager.getInstance().addFavorite(item))
			{
				holder.getFavorView().setImageResource(R.drawable.es_list_favor);
			}
			else
			{
				Toast.makeText(adapter.activity, adapter.activity.getString(R.string.favorite_limit, Integer.valueOf(64)), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
