/*
 * Runnable that asks the activity to refresh its installed-apps tab, passing null.
 */
package com.garsadex.vpn.client.phone.appstore;

class InstalledTabRefresher implements Runnable {

	final AppStoreActivity activity;
	
	InstalledTabRefresher(AppStoreActivity activity){
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.refreshInstalledTab(null);
	}

}
