/*
 * Click listener that closes the host edit activity with finish() and does not call saveHost.
 */
package com.garsadex.vpn.client.phone.setting;

import android.view.View;

class RemoteRcConfFinishClickListener implements View.OnClickListener {
    
    final RemoteRcConfActivity activity;
    
    RemoteRcConfFinishClickListener(RemoteRcConfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }

}
