/*
 * Finishes the shrink animation from PageIndicator.animateToPage. When it ends, the dot's
 * animation is cleared and its image goes back to the inactive page_item2.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.view.animation.Animation;
import android.widget.ImageView;

import com.garsadex.vpn.client.phone.R;

class PageItemResetListener implements Animation.AnimationListener {
	final PageIndicator indicator;
	final ImageView item;

	PageItemResetListener(PageIndicator pageIndicator, ImageView imageview) {
		indicator = pageIndicator;
		item = imageview;
	}

	public void onAnimationEnd(Animation animation) {
		item.clearAnimation();
		item.setImageResource(R.drawable.page_item2);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
