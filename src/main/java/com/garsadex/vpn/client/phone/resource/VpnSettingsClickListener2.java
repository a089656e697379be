/*
 * Opens the system VPN settings through the android.net.vpn.SETTINGS action, then finishes the
 * help activity so it is not left behind.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Intent;
import android.view.View;

/**
 * @brief VPN设置
 */
class VpnSettingsClickListener2 implements View.OnClickListener {

    final L2TPHelpActivity activity;

    VpnSettingsClickListener2(L2TPHelpActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v){
        Intent vpnSettingsIntent = new Intent(
                "android.net.vpn.SETTINGS");
        activity.startActivity(vpnSettingsIntent);
        activity.finish();
    }
}
