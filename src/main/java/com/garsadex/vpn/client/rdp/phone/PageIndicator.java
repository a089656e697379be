/*
 * Draws a horizontal row of page dots, one per page, with the current page shown as page_item1 and
 * the others as page_item2. setCurrentPage jumps straight to a page and cancels running
 * animations. animateToPage shrinks the old dot and grows the new one over 500 ms, and
 * PageItemResetListener and PageItemClearListener finish each animation. Every dot sits centred as
 * child 0 of its own RelativeLayout cell, and the methods rely on that shape.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.Context;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.rdp.util.DensityUtils;

public class PageIndicator extends LinearLayout {
	/**
	 * The constructor does not range-check this value; setCurrentPage does.
	 */
	private int currentPage;

	public PageIndicator(Context context, int pageCount) {
		this(context, pageCount, 0);
	}

	public PageIndicator(Context context, int pageCount, int currentPage) {
		super(context);
		this.currentPage = currentPage;
		setOrientation(HORIZONTAL);
		// Cells are square with side 2 × dpToPx(15). For example, if dpToPx returns 30, each
		// cell is 60×60 px.
		int pageItemSideLength = 2 * (DensityUtils.dpToPx(context, 15.0f));

		// For example, if dpToPx(15) returns 30, each dot cell is 60 px square.
		for (int i = 0; i < pageCount; i++) {
			ImageView pageItemView = new ImageView(context);
			pageItemView.setImageResource(i == currentPage ? R.drawable.page_item1
					: R.drawable.page_item2);
			RelativeLayout pageItemContainer = new RelativeLayout(context);
			android.widget.RelativeLayout.LayoutParams pageItemParams = new android.widget.RelativeLayout.LayoutParams(
					-2, -2);
			// 13 is RelativeLayout.CENTER_IN_PARENT.
			pageItemParams.addRule(13);
			pageItemContainer.addView(pageItemView, pageItemParams);
			android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					pageItemSideLength, pageItemSideLength);
			// 0x11 is Gravity.CENTER.
			lp.gravity = 0x00000011;
			addView(pageItemContainer, lp);
		}
	}

	/**
	 * Scales from 1 down to 0.61538464 around the view's own centre (type 1 is RELATIVE_TO_SELF).
	 * With fillAfter false the dot snaps back to full size, and PageItemResetListener then gives
	 * it the inactive image.
	 */
	private void shrinkPageItem(ImageView shrink, ImageView grow) {
		ScaleAnimation scalePageItem = new ScaleAnimation(1.0f,
				0.61538464f, 1.0f, 0.61538464f, 1, 0.5f, 1, 0.5f);
		scalePageItem.setDuration(500L);
		scalePageItem.setFillAfter(false);
		PageItemResetListener listener = new PageItemResetListener(
				this, shrink);
		scalePageItem.setAnimationListener(listener);
		shrink.startAnimation(scalePageItem);
	}

	private void growPageItem(ImageView shrink, ImageView grow) {
		ScaleAnimation scalePageItem = new ScaleAnimation(
				0.61538464f, 1.0f, 0.61538464f, 1.0f, 1, 0.5f, 1, 0.5f);
		scalePageItem.setDuration(500L);
		scalePageItem.setFillAfter(false);
		PageItemClearListener listener = new PageItemClearListener(
				this, grow);
		scalePageItem.setAnimationListener(listener);
		// The new dot gets the active image before it starts growing from the reduced scale.
		grow.setImageResource(R.drawable.page_item1);
		grow.startAnimation(scalePageItem);
	}

	public void setCurrentPage(int pageIdx) {
		// An out-of-range index falls back to 0 rather than being ignored. For example,
		// setCurrentPage(5) with 3 dots highlights the first dot.
		if (pageIdx < 0 || pageIdx >= getChildCount())
			currentPage = 0;
		else
			currentPage = pageIdx;
		for (int i = 0; i < getChildCount(); i++) {
			RelativeLayout pageItemContainer = (RelativeLayout) getChildAt(i);
			ImageView pageItemView = (ImageView) pageItemContainer
					.getChildAt(0);
			// Any shrink or grow still running is stopped before the final image is set.
			pageItemView.clearAnimation();
			pageItemView
					.setImageResource(i == currentPage ? R.drawable.page_item1
							: R.drawable.page_item2);
		}

	}

	public void animateToPage(int pageIdx) {
		// Out-of-range and same-page requests are ignored here, unlike in setCurrentPage.
		if (pageIdx < 0 || pageIdx >= getChildCount()
				|| currentPage == pageIdx)
			return;
		RelativeLayout curPageLayout = (RelativeLayout) getChildAt(currentPage);
		ImageView curPageView = (ImageView) curPageLayout.getChildAt(0);
		RelativeLayout newPageLayout = (RelativeLayout) getChildAt(pageIdx);
		ImageView newPageView = (ImageView) newPageLayout.getChildAt(0);
		shrinkPageItem(curPageView, newPageView);
		growPageItem(curPageView, newPageView);
		// currentPage changes at once, before the animations end. For example, animating from 0 to
		// 2 sets it to 2 while dot 0 is still shrinking.
		currentPage = pageIdx;
	}
}
