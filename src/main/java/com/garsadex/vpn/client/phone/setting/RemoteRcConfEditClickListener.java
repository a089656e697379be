/*
 * Click listener that asks the host edit activity to save the host being edited; the activity's
 * saveHost does the work.
 */
package com.garsadex.vpn.client.phone.setting;

import android.view.View;

class RemoteRcConfEditClickListener implements View.OnClickListener {
    final RemoteRcConfActivity activity;

    RemoteRcConfEditClickListener(RemoteRcConfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.saveHost();
    } 
}
