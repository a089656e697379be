package com.garsadex.vpn.client.phone;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Run by AppStoreLoader when the app store may not be used: the store tab shows its disabled icon
 * and text.
 */
class AppStoreTabLockListener implements Runnable {

	final ResourceTabActivity activity;
	final View tabView;

	AppStoreTabLockListener(ResourceTabActivity activity, View tabView) {
		this.activity = activity;
		this.tabView = tabView;
	}

	@Override
	public void run() {
		ResourceTabActivity.appStoreReady = true;
		// A disabled tab view takes no taps, so the store tab opens only while unlocked.
		tabView.setEnabled(false);
		((ImageView) tabView.findViewById(R.id.icon)).setImageDrawable(
			activity.getResources().getDrawable(R.drawable.apps_icon_disable));
		((TextView) tabView.findViewById(R.id.text)).setTextColor(
			activity.getResources().getColor(R.color.ui_disable_font));
	}
}
