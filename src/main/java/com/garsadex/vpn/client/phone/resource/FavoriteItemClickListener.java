/*
 * Opens the remote config for a favorite item, using the item id that getView stored as the config
 * button's tag.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

/**
 * @fn onClick
 * @brief 设置Config选项
 */
class FavoriteItemClickListener implements View.OnClickListener {

    final FavoriteAdapter adapter;

    FavoriteItemClickListener(FavoriteAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.activity.openRemoteConfig((String) v.getTag());
    }

}
