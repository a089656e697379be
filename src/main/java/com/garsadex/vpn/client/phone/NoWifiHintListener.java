/*
 * Dialog button handler that saves the no-WiFi checkbox state and then continues login through
 * autoConnectIfNeeded.
 */
package com.garsadex.vpn.client.phone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

// 无WIFI事件处理
class NoWifiHintListener implements DialogInterface.OnClickListener
{
    final ConnectActivity activity;
    final CheckBox checkBox;

    NoWifiHintListener(ConnectActivity activity, CheckBox checkBox)
    {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        boolean isChecked = this.checkBox.isChecked();
        // 保存复选框的值
        SharedPreferences settings = this.activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("WelcomeActivity.noWifiHint", isChecked);
        // commit writes synchronously before login continues.
        editor.commit();

        // 继续
        this.activity.autoConnectIfNeeded();
    }

}
