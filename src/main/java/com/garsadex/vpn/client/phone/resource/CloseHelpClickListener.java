/*
 * Handles the close button of the L2TP help screen: sets the activity's state to -1, then finishes
 * the activity.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

/**
 * @brief 关闭Dialog
 */
class CloseHelpClickListener implements View.OnClickListener {

    final L2TPHelpActivity activity;

    CloseHelpClickListener(L2TPHelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v){
        activity.state = -1;
        activity.finish();
    }
}
