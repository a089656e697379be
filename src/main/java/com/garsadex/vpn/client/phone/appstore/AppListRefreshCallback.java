/*
 * RefreshCallback that answers a pull-to-refresh by asking the activity's app list manager to
 * refresh.
 */
package com.garsadex.vpn.client.phone.appstore;

class AppListRefreshCallback implements RefreshCallback {

    final AppStoreActivity activity;
	
	AppListRefreshCallback(AppStoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		activity.mAppListManager.refresh();
	}

}
