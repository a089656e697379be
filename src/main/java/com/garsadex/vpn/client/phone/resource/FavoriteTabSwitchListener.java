/*
 * Switches the favorites screen's tab: a click on the favorite button passes true to switchTab,
 * and a click on any other view passes false.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

import com.garsadex.vpn.client.phone.R;

/**
 * @fn onClick
 * @brief 标签监听器
 */
class FavoriteTabSwitchListener implements View.OnClickListener {

    final FavoriteActivity activity;

    FavoriteTabSwitchListener(FavoriteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.switchTab(v.getId() == R.id.btn_favorite);
    }
}
