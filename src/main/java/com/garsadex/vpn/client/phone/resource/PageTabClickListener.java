/*
 * Click handler for page tabs; each tab view's tag holds the Integer index of its target page.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

class PageTabClickListener implements View.OnClickListener {

	final PageControlView pageControl;

	PageTabClickListener(PageControlView pc) {
		pageControl = pc;
	}

	@Override
	public void onClick(View v) {
		Integer toIndex = (Integer) v.getTag();
		// Indices outside the scroll layout's children are ignored; the indicators are then
		// redrawn from the page the layout actually reached.
		if (toIndex < 0 || toIndex >= pageControl.scrollLayout.getChildCount()) {
			return;
		}
		pageControl.scrollLayout.goToPage(toIndex);
		pageControl.updatePageIndicators(pageControl.scrollLayout.getCurrentPage());
	}

}
