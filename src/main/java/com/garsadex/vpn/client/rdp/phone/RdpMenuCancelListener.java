/*
 * When the menu dialog is cancelled, for example by the back key or a touch outside it, the
 * toolbar's menu button is set back to unchecked.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.DialogInterface;

import com.garsadex.vpn.client.phone.R;

// 菜单对话框取消监听
class RdpMenuCancelListener implements DialogInterface.OnCancelListener
{
    final RdpViewActivity activity;

    RdpMenuCancelListener(RdpViewActivity activityInt)
    {
        activity = activityInt;
    }

    public void onCancel(DialogInterface arg0)
    {
        // 菜单栏按钮恢复默认样式
        activity.toolBar.setButtonChecked(R.id.MenuButton, false);
    }
}
