/*
 * When the toggle animation ends, the activity updates its visible area with the position given at
 * construction and true; start and repeat do nothing.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.view.animation.Animation;

class RdpToggleAnimListenerB implements Animation.AnimationListener
{
    final RdpViewActivity activity;
    /**
     * The position is fixed for each listener, so each target position needs its own instance.
     */
    final int position;

    RdpToggleAnimListenerB(RdpViewActivity act, int pos)
    {
        activity = act;
        position = pos;
    }

    @Override
    public void onAnimationEnd(Animation arg0)
    {
        activity.updateVisibleArea(position, true);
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
