/*
 * On click, calls requestPreAuth first and then switches the AuthActivity to the tab id that
 * getActiveTabId reports, re-selecting the current tab.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

class AuthRefreshClickListener implements DialogInterface.OnClickListener {
	final AuthActivity activity;

	AuthRefreshClickListener(AuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.requestPreAuth();
		activity.switchAuthTab(activity.getActiveTabId());
	}
}
