/*
 * Reconnect button of the disconnect dialog: it shows a connecting progress dialog, restarts the
 * session with argument 0 and clears the activity's reference to the disconnect dialog.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.DialogInterface;

import com.garsadex.vpn.client.phone.R;

// 连接对话框按钮的回调
class RdpConnectDialogListener implements DialogInterface.OnClickListener
{
    final RdpViewActivity activity;

    RdpConnectDialogListener(RdpViewActivity activityInt)
    {
        activity = activityInt;
    }

    public void onClick(DialogInterface dialog, int arg1)
    {
        // 重新启动rdp链接
        activity.showProgressDialog(activity, activity.getString(R.string.rdp_connecting));

        activity.session.restart(0);
        activity.disconnectDialog = null;
    }
}
