/*
 * Finishes a show or hide animation of the bottom bar. A view animation moves only what is drawn,
 * not the layout, so when it ends the listener clears it and re-adds the bar with a bottom margin
 * equal to the target position. It then hides the bar if the request was to hide it.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

// RdpBottomBar隐藏与显示的动画监听类
class RdpBottomBarAnimListener implements Animation.AnimationListener
{
    final RdpViewActivity activity;
    final int position;
    final boolean visible;

    // 动画类构造函数
    // @activityInt 主活动
    // @positionInt 动画结束时RdpBottomBar对象的新位置
    // @visibleInt 是否用户要求显示RdpBottomBar
    RdpBottomBarAnimListener(RdpViewActivity activityInt, int positionInt, boolean visibleInt)
    {
        activity = activityInt;
        position = positionInt;
        visible = visibleInt;
    }

    public void onAnimationEnd(Animation arg0)
    {
        // 清除动画属性并调整RdpBottomBar位置，并根据用户要求判断是否隐藏
        activity.bottomPanel.clearAnimation();

        // The new params align the bar to the parent's bottom and center it, with the margin set
        // to the position given at construction; for example, position 0 puts it flush on the
        // bottom edge.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                                       .WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.bottomMargin = position;

        // Removing and re-adding the bar applies the new params; re-adding puts it last among the
        // root layout's children, so it is drawn over the others.
        activity.rootLayout.removeView(activity.bottomPanel);
        activity.rootLayout.addView(activity.bottomPanel, layoutParams);

        // INVISIBLE keeps the bar's space in the layout, unlike GONE.
        if (visible == false) {
            activity.bottomPanel.setVisibility(View.INVISIBLE);
        }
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
