/*
 * Click handler that empties the search box only, leaving the activity's mode and the soft
 * keyboard unchanged, unlike SearchClearListener.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

/**
 * 资源界面清除关键字文本监听响应实现类
 * @see {@link RcListActivity}
 */
class SearchTextClearListener implements View.OnClickListener {

	final RcListActivity activity;

	/**
	 * 资源界面清除关键字文本监听响应实现类构建函数
	 */
	SearchTextClearListener(RcListActivity param_activity) {
		this.activity = param_activity;
	}

	@Override
	public void onClick(View param_view) {
		activity.searchKey.setText("");
		return;
	}

}
