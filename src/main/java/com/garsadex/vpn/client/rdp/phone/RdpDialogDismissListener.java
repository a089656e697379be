/*
 * Button of the error dialog: it releases the activity's remote view and then clears the
 * activity's reference to the error dialog.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.DialogInterface;

// 错误对话框按钮的回调
class RdpDialogDismissListener implements DialogInterface.OnClickListener
{
    final RdpViewActivity activity;

    RdpDialogDismissListener(RdpViewActivity activityInt)
    {
        activity = activityInt;
    }

    public void onClick(DialogInterface arg0, int arg1)
    {
        // 释放远程视图
        activity.releaseRemoteView();
        activity.errorDialog = null;
    }
}
