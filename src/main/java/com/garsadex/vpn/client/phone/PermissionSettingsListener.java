/*
 * Sends the user to this app's system details screen and then shuts the app down.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.garsadex.vpn.client.phone.utils.ProcessUtils;

// 权限设置事件处理
class PermissionSettingsListener implements DialogInterface.OnClickListener
{
    final ConnectActivity activity;

    PermissionSettingsListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // 打开系统应用程序详细信息界面
        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.parse("package:" + this.activity.getPackageName()));
        // NEW_TASK puts the settings screen in its own task, so it stays open after the activity
        // finishes and the process exits.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Settings is started before the dialog, the activity and the process go away.
        this.activity.startActivity(localIntent);
        // 关闭对话框
        dialog.dismiss();
        // 结束界面
        this.activity.finish();
        // 退出
        ProcessUtils.exitApp(this.activity);
        
    }

}
