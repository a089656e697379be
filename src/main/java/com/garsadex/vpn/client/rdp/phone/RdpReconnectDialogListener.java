package com.garsadex.vpn.client.rdp.phone;

import android.content.DialogInterface;

/**
 * OK button of the switch-orientation dialog: switches the orientation, which reconnects the
 * session.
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
