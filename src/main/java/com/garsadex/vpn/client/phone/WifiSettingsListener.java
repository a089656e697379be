/*
 * Dialog button handler that opens the system wireless settings screen with default intent flags;
 * the activity stays open underneath.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

// 设置WIRELESS
class WifiSettingsListener implements DialogInterface.OnClickListener
{
    final ConnectActivity activity;

    WifiSettingsListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Any button index leads to the same screen.
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        this.activity.startActivity(intent);
    }

}
