package com.garsadex.vpn.client.phone;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Run by AppStoreLoader when the app store may be used: the store tab shows its normal icon and
 * text.
 */
class AppStoreTabUnlockListener implements Runnable {

	final ResourceTabActivity activity;
	final View tabView;

	AppStoreTabUnlockListener(ResourceTabActivity activity, View tabView) {
		this.activity = activity;
		this.tabView = tabView;
	}

	@Override
	public void run() {
		ResourceTabActivity.appStoreReady = true;
		// A disabled tab view takes no taps, so the store tab opens only while unlocked.
		tabView.setEnabled(true);
		((ImageView) tabView.findViewById(R.id.icon)).setImageDrawable(
			activity.getResources().getDrawable(R.drawable.apps_icon));
		((TextView) tabView.findViewById(R.id.text)).setTextColor(
			activity.getResources().getColor(R.color.ui_gray));
	}
}
