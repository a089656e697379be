/*
 * Result callback that calls initAndProceed on both success and failure, so the login screen
 * carries on the same way whatever the outcome.
 */
package com.garsadex.vpn.client.phone;

import com.garsadex.vpn.client.phone.utils.ResultCallback;

// 登录界面回调处理分配
class ConnectCallbackAdapter implements ResultCallback
{
    final ConnectActivity activity;

    ConnectCallbackAdapter(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSuccess()
    {
        this.activity.initAndProceed();
    }

    @Override
    public void onFailure()
    {
        this.activity.initAndProceed();
    }
}
