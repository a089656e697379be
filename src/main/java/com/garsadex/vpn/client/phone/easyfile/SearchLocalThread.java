/*
 * Background thread that searches the local activity's file manager for the keyword fixed at
 * construction, scoped to savedCurrentDir.
 */
package com.garsadex.vpn.client.phone.easyfile;

class SearchLocalThread extends Thread {

	final EsLocalFileActivity activity;

	final String keyword;

	SearchLocalThread(EsLocalFileActivity activity, String keyword) {
		this.activity = activity;
		this.keyword = keyword;
	}

	@Override
	public void run() {
		// Sets savedCurrentDir as the current path first, then searches.
		this.activity.fileManager.setCurrentAbsolutePath(this.activity.savedCurrentDir);
		this.activity.fileManager.search(keyword);
	}
}
