/*
 * Background thread that only refreshes the UI while search results are shown and a search is
 * active. Otherwise it lists "/" with flag false.
 */
package com.garsadex.vpn.client.phone.easyfile;

class ReloadDirectoryThread extends Thread {

	final EsBaseFileActivity activity;

	ReloadDirectoryThread(EsBaseFileActivity aThis) {
		activity = aThis;
	}

	@Override
	public void run() {
		if (this.activity.showingSearchResults && this.activity.searching) {
			this.activity.refreshUi();
		} else {
			this.activity.fileManager.listDirectory("/", false);
		}
	}

}
