/*
 * Adds or removes one resource map in FavoriteManager's favorites when its favor button is
 * clicked, and updates the button image to match.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.Map;

/**
 * 响应喜爱事件，把资源加入到喜爱列表中或从中移除
 */
class FavoriteToggleClickListener implements View.OnClickListener {

    final FavoriteAdapter adapter;
    final Map item;
    final FavoriteItemViewHolder holder;

    FavoriteToggleClickListener(FavoriteAdapter adapter, Map item,
            FavoriteItemViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        Log.trace();
        // Membership is checked against the live favorites at click time, not at bind time, so the
        // action follows the current list even if the image is stale.
        if (FavoriteManager.getInstance().getFavorites().contains(item)) {
            holder.getFavorButton().setImageResource(R.drawable.es_unfavor);
            FavoriteManager.getInstance().removeFavorite(item);
        } else {
            // When addFavorite returns false, the image stays unchanged and the favorite_limit
            // message is shown, formatted with 64.
            if (FavoriteManager.getInstance().addFavorite(item)) {
                holder.getFavorButton().setImageResource(R.drawable.es_favor);
            } else {
                Toast.makeText(
                        adapter.activity,
                        adapter.activity.getString(R.string.favorite_limit,
                                Integer.valueOf(64)), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

}
