/*
 * Retry handler for a dialog button that calls goToAuthDirectly on the activity, whichever button
 * index is passed.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

// 重试事件
class ConnectRetryListener implements DialogInterface.OnClickListener
{
    final ConnectActivity activity;

    ConnectRetryListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // 重试
        this.activity.goToAuthDirectly();
    }

}
