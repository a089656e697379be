/*
 * Click handler for the search box that puts the list activity into mode 3, the same mode
 * RcFocusChangeListener sets when a view gains focus.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

/**
 * 资源界面关键字文本框响应点击事件回调实现
 * @see {@link RcListActivity}
 */
class SearchFocusClickListener implements View.OnClickListener {

	final RcListActivity activity;

	/**
	 * 资源界面关键字文本框响应点击事件回调实现构建函数
	 */
	SearchFocusClickListener(RcListActivity param_activity) {
		this.activity = param_activity;
	}

	@Override
	public void onClick(View param_view) {
		activity.setMode(3);
		return;
	}

}
