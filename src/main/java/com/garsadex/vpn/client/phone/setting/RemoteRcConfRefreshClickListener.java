/*
 * Bound to one RemoteRcConfListActivity. A click on any view carrying this listener begins adding
 * a new host, since the view itself is ignored.
 */
package com.garsadex.vpn.client.phone.setting;

import android.view.View;

/**
 * Refresh click; calls the activity's startAddHost.
 */
class RemoteRcConfRefreshClickListener implements View.OnClickListener {
    final RemoteRcConfListActivity activity;

    RemoteRcConfRefreshClickListener(RemoteRcConfListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startAddHost();
    }

}
