/*
 * Focus listener that switches the list activity to mode 3 each time the watched view gains focus.
 * Losing focus changes nothing.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

/**
 * 资源界面视图焦点变化回调实现
 * @see {@link RcListActivity}
 */
class RcFocusChangeListener implements View.OnFocusChangeListener {

	final RcListActivity activity;

	/**
	 * 资源界面视图焦点变化回调实现构建函数
	 */
	RcFocusChangeListener(RcListActivity param_activity) {
		this.activity = param_activity;
	}

	@Override
	public void onFocusChange(View param_view, boolean param_hasFocus) {
		if (param_hasFocus) {
			activity.setMode(3);
		}
		return;
	}

}
