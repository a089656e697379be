/*
 * Dialog button handler that resumes login by calling autoConnectIfNeeded, whichever button index
 * it receives.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

// 继续操作
class ConnectContinueListener implements DialogInterface.OnClickListener
{
    final ConnectActivity activity;

    ConnectContinueListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // 继续
        this.activity.autoConnectIfNeeded();
    }
}
