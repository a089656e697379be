/*
 * When the popup closes, this restores the window alpha to 1.0, which is full opacity.
 */
package com.garsadex.vpn.client.phone;

import android.widget.PopupWindow;

// 浮动窗口关闭事件处理
class PopupDismissListener implements PopupWindow.OnDismissListener
{
    final ConnectActivity activity;

    PopupDismissListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDismiss()
    {
        this.activity.setWindowAlpha(1.0f);
    }

}
