/*
 * Receives a view's new and previous width and height after it resizes.
 */
package com.garsadex.vpn.rdp.util.view;

public interface OnViewSizeChangedListener {
	public void onViewSizeChanged(int w, int h, int oldw, int oldh);
}
