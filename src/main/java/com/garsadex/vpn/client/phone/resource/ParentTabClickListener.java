/*
 * Forwards an exit click to the hosting ResourceTabActivity's handleExitRequest; the favorites
 * activity must run inside that tab host, or the cast fails.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

import com.garsadex.vpn.client.phone.ResourceTabActivity;

class ParentTabClickListener implements View.OnClickListener {

    final FavoriteActivity activity;

    ParentTabClickListener(FavoriteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ResourceTabActivity parent = (ResourceTabActivity) activity.getParent();
        parent.handleExitRequest();
    }

}
