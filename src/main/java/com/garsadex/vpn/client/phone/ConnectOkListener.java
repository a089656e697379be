/*
 * Dialog button handler that calls openDownloadApk on the activity, whichever button triggered it.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

// 对话框确认事件处理
class ConnectOkListener implements DialogInterface.OnClickListener
{
    final ConnectActivity activity;

    ConnectOkListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.openDownloadApk();
    }

}
