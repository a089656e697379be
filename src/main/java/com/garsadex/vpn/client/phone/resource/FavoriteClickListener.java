/*
 * Toggles one resource in and out of the FavoriteManager favorites when its star button is tapped,
 * and swaps the button image to match. RcPcViewAdapter.bindFavorButton creates one per row with
 * that row's map and holder, so only that row's icon changes.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.Map;

/**
 * 资源界面收藏夹响应监听器
 * @see {@link RcPcViewAdapter}
 */
class FavoriteClickListener implements View.OnClickListener {

	final RcPcViewAdapter adapter;

	final Map item;

	final ResourceItemHolder holder;

	/**
	 * 资源界面收藏夹响应监听器构建函数
	 */
	FavoriteClickListener(RcPcViewAdapter param_adapter, Map param_map,
			ResourceItemHolder param_holder) {
		this.adapter = param_adapter;
		this.item = param_map;
		this.holder = param_holder;
	}

	@Override
	public void onClick(View param_view) {
		Log.trace();

		// Membership is tested with contains on the item map, so the result depends on the map's
		// equals.
		if (FavoriteManager.getInstance().getFavorites().contains(this.item)) {
			Log.trace();
			holder.getFavorButton().setImageResource(R.drawable.es_unfavor);
			FavoriteManager.getInstance().removeFavorite(this.item);
		} else {
			// A false return from addFavorite is treated as the limit being reached. The toast
			// text is formatted with 64, and the icon stays unfavored.
			if (FavoriteManager.getInstance().addFavorite(this.item)) {
				holder.getFavorButton().setImageResource(R.drawable.es_favor);
			} else {
				Toast.makeText(adapter.activity, adapter.activity.getString(R.string.favorite_limit, 64),
						Toast.LENGTH_SHORT).show();
			}
		}

		return;
	}

}
