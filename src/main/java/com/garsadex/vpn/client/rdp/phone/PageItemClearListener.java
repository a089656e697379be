/*
 * Finishes the grow animation started by PageIndicator.animateToPage by clearing it from the dot,
 * which already shows its active image.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.view.animation.Animation;
import android.widget.ImageView;

class PageItemClearListener implements Animation.AnimationListener {
	final PageIndicator indicator;
	final ImageView item;

	PageItemClearListener(PageIndicator indicator, ImageView item) {
		this.indicator = indicator;
		this.item = item;
	}

	public void onAnimationEnd(Animation animation) {
		item.clearAnimation();
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

}
