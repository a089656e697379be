/*
 * Click listener that leaves batch selection mode on the SSO list activity; the view it sits on is
 * ignored.
 */
package com.garsadex.vpn.client.phone.setting;

import android.view.View;

class SsoSettingRefreshClickListener implements View.OnClickListener{

    final SsoSettingListActivity activity;
    
    SsoSettingRefreshClickListener(SsoSettingListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        activity.exitBatchMode();
    }

}
