/*
 * Click listener that starts editing the selected SSO entries through the list activity's
 * editSelectedItems.
 */
package com.garsadex.vpn.client.phone.setting;

import android.view.View;

class SsoSettingAddClickListener implements View.OnClickListener{
    
    final SsoSettingListActivity activity;
    
    SsoSettingAddClickListener (SsoSettingListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.editSelectedItems();
    }

}
