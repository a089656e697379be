/*
 * Background thread started by SearchKeyListener that reads the search field again, strips blanks
 * with EsUtil.removeBlankString, and searches for the lowercased result.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

class SearchThread extends Thread {

	final SearchKeyListener parentListener;

	SearchThread(SearchKeyListener parentListener) {
		this.parentListener = parentListener;
	}

	@Override
	public void run() {
		String keyword = parentListener.activity.searchKey.getText().toString();
		keyword = EsUtil.removeBlankString(keyword);
		parentListener.activity.fileManager.search(keyword.toLowerCase());
	}

}
