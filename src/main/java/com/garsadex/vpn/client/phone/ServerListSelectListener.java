/*
 * List dialog handler that closes the dialog and passes the whole item list, not the chosen index,
 * to requestPermissionList.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

import java.util.List;

// 服务器列表选择事件处理
class ServerListSelectListener implements DialogInterface.OnClickListener
{
    final ConnectActivity activity;
    final List items;

    ServerListSelectListener(ConnectActivity activity, List items)
    {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        // which is not used, so every choice leads to the same call.
        this.activity.requestPermissionList(this.items);
    }

}
