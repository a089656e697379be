/*
 * Dialog button handler that starts the connection through the activity's startConnect, whichever
 * button was pressed.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

// 对话框确认事件处理
class ConnectActionListener implements DialogInterface.OnClickListener
{
    final ConnectActivity activity;

    ConnectActionListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.startConnect();
    }

}
