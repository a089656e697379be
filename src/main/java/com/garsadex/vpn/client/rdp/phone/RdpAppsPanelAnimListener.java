/*
 * Finishes hiding the apps panel once its animation ends: it removes the program list view from
 * the root layout, unchecks the apps toolbar button, resumes the session and rechecks
 * auto-rotation.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.view.animation.Animation;

import com.garsadex.vpn.client.phone.R;

class RdpAppsPanelAnimListener implements Animation.AnimationListener
{
    final RdpViewActivity activity;

    RdpAppsPanelAnimListener(RdpViewActivity activityInt)
    {
        activity = activityInt;
    }

    @Override
    public void onAnimationEnd(Animation arg0)
    {
        // 移除应用列表并恢复工具栏按钮样式
        activity.rootLayout.removeView(activity.programList.getView());
        activity.toolBar.setButtonChecked(R.id.RdpAppsButton, false);
        activity.session.resume();

        activity.autoRotateIfNeeded();
    }

    @Override
    public void onAnimationRepeat(Animation arg0)
    {
        // 不做任何处理
    }

    @Override
    public void onAnimationStart(Animation arg0)
    {
        // 不做任何处理
    }
}
