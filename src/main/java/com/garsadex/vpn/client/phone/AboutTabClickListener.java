package com.garsadex.vpn.client.phone;

import android.view.View;

/**
 * Opens the More tab.
 */
class AboutTabClickListener implements View.OnClickListener {

	final ResourceTabActivity activity;

	AboutTabClickListener(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.tabHost.setCurrentTab(activity.moreTabIndex);
	}
}
