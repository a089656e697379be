/*
 * Runs when a hide animation of RdpViewWinToolBar ends. If restoreOnEnd is set, it calls
 * animateFog(false, ...) on the parent layout; otherwise it removes the toolbar's fogView from
 * that layout directly.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

class WinToolBarHideListener implements Animation.AnimationListener {
	final RdpViewWinToolBar toolBar;
	final boolean restoreOnEnd;
	final RelativeLayout parentLayout;

	WinToolBarHideListener(RdpViewWinToolBar rdpviewwintoolbar,
			boolean flag, RelativeLayout relativelayout) {
		toolBar = rdpviewwintoolbar;
		restoreOnEnd = flag;
		parentLayout = relativelayout;
	}

	public void onAnimationEnd(Animation animation) {
		if (restoreOnEnd) {
			toolBar.animateFog(false, parentLayout);
		} else {
			parentLayout.removeView(toolBar.fogView);
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
