/*
 * Runnable that requests focus for the view it was built with when it is run; run does not use the
 * stored activity.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

/**
 * 资源界面视图获取焦点Runnable实现
 * @see {@link RcListActivity}
 */
class FocusRequester implements Runnable {

	final RcListActivity activity;

	final View view;

	/**
	 * 资源界面视图获取焦点Runnable实现构建函数
	 */
	FocusRequester(RcListActivity param_activity, View param_view) {
		this.activity = param_activity;
		this.view = param_view;
	}

	@Override
	public void run() {
		view.requestFocus();
		return;
	}

}
