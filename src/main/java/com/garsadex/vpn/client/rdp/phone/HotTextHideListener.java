package com.garsadex.vpn.client.rdp.phone;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the hot text panel once its slide-out animation has ended.
 */
class HotTextHideListener implements Animation.AnimationListener {
	final HotTextPanel panel;

	HotTextHideListener(HotTextPanel panel) {
		this.panel = panel;
	}

	public void onAnimationEnd(Animation animation) {
		panel.container.clearAnimation();
		panel.setVisibility(View.INVISIBLE);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
