/*
 * Click handler that tells the list activity to toggle its icon mode and then switches the
 * activity to mode 4, in that order.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

/**
 * 资源界面刷新列表功能监听类
 * @see {@link RcListActivity}
 */
class ListRefreshListener implements View.OnClickListener {

	final RcListActivity activity;

	/**
	 * 资源界面刷新列表功能监听类构建函数
	 */
	ListRefreshListener(RcListActivity param_activity) {
		this.activity = param_activity;
	}

	@Override
	public void onClick(View param_view) {
		activity.toggleIconMode();
		activity.setMode(4);
	}

}
