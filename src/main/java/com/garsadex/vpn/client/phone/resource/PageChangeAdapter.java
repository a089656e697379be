/*
 * Forwards each page-index change from the pager to the page control, which redraws its
 * indicators.
 */
package com.garsadex.vpn.client.phone.resource;

class PageChangeAdapter implements IntValueListener {
	
	final PageControlView pageControl;
	
	PageChangeAdapter(PageControlView pc) {
		pageControl = pc;
	}
	
	@Override
	public void onIndexChanged(int index) {
		pageControl.updatePageIndicators(index);
	}

}
