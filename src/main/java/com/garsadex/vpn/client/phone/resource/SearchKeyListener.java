/*
 * Key listener on the search box that searches when Enter is pressed. It hides the soft keyboard
 * and passes the box's current text to RcResourceHandler.search.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garsadex.vpn.client.service.resource.RcResourceHandler;

/**
 * 资源界面关键字搜索事件监听响应实现类
 * @see {@link RcListActivity}
 */
class SearchKeyListener implements View.OnKeyListener {

	final RcListActivity activity;

	/**
	 * 资源界面关键字搜索事件监听响应实现类构建函数
	 */
	SearchKeyListener(RcListActivity param_activity) {
		this.activity = param_activity;
	}

	/**
	 * 66 is KeyEvent.KEYCODE_ENTER and action 0 is ACTION_DOWN, so only the key press triggers a
	 * search, not the release.
	 */
	@Override
	public boolean onKey(View param_view, int param_keyCode, KeyEvent param_event) {
		// 回车键按下时隐藏输入法并按关键字搜索
		if ((param_keyCode == 66) && (param_event.getAction() == 0)) {
			((InputMethodManager) param_view.getContext().getSystemService("input_method"))
					.hideSoftInputFromWindow(param_view.getWindowToken(), 0);

			RcResourceHandler.search(activity, activity.searchKey.getText().toString());
		}
		// Returning false even after a search lets the key event also reach the view's default
		// handling.
		return false;
	}

}
