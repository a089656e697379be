/*
 * Dialog button handler that turns auto login off in two places: the stored setting through
 * PasswordCipher.setAutoLogin and the static AutologinActivity.autoLogin flag.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

// 自动登录禁止事件
class AutoLoginDisableListener implements DialogInterface.OnClickListener
{
    final ConnectActivity activity;

    AutoLoginDisableListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // 关闭自动登录
        com.garsadex.vpn.client.service.utils.PasswordCipher.setAutoLogin(this.activity.activityContext, false, null);
        AutologinActivity.autoLogin = false;
    }

}
