/*
 * Dialog button handler that opens the system wireless settings screen with the no-animation flag,
 * so the switch happens without a transition.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

// WIFI设置事件
class WifiSettingsFlagListener implements DialogInterface.OnClickListener
{
    final ConnectActivity activity;

    WifiSettingsFlagListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // setFlags replaces all flags, leaving NO_ANIMATION as the only one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.activity.startActivity(intent);
    }

}
