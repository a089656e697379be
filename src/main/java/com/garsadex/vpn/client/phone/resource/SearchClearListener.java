/*
 * Click handler that sets the list activity to mode 5, empties the search box and hides the soft
 * keyboard tied to the search box's window.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 资源界面响应清除关键字监听实现
 * @see {@link RcListActivity}
 */
class SearchClearListener implements View.OnClickListener {

	final RcListActivity activity;

	/**
	 * 资源界面响应清除关键字监听实现构建函数
	 */
	SearchClearListener(RcListActivity param_activity) {
		this.activity = param_activity;
	}

	@Override
	public void onClick(View param_view) {
		activity.setMode(5);
		activity.searchKey.setText("");
		InputMethodManager mInputMethodManager = (InputMethodManager) activity.searchKey.getContext()
				.getSystemService("input_method");
		// Flag 0 hides the keyboard whether it was opened explicitly or implicitly.
		mInputMethodManager.hideSoftInputFromWindow(activity.searchKey.getWindowToken(), 0);
	}

}
