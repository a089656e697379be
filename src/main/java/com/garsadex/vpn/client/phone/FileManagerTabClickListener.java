package com.garsadex.vpn.client.phone;

import android.view.View;

import com.garsadex.vpn.client.service.config.ClientService;

/**
 * The file manager tab opens only while the client is not restricted.
 */
class FileManagerTabClickListener implements View.OnClickListener {

	final ResourceTabActivity activity;

	FileManagerTabClickListener(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (ClientService.getInstance().isRestricted()) {
			return;
		}
		activity.tabHost.setCurrentTab(activity.fileTabIndex);
	}
}
