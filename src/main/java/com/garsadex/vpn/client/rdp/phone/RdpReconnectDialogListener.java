package com.garsadex.vpn.client.rdp.phone;

import android.content.DialogInterface;

/**
 * Reconnect button: reports the network as up to trigger a reconnect.
 */
class RdpReconnectDialogListener implements DialogInterface.OnClickListener
{
    final RdpViewActivity activity;

    RdpReconnectDialogListener(RdpViewActivity activityInt)
    {
        activity = activityInt;
    }

    public void onClick(DialogInterface argDialog, int arg1)
    {
        // 手动触发重连事件
        activity.requestOrientationChange(true);
    }
}
