/*
 * Click handler that leaves the resource list. It clears the pending group id on the parent
 * ResourceTabActivity and then finishes the RcListActivity.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

import com.garsadex.vpn.client.phone.ResourceTabActivity;

/**
 * 返回查找tab界面监听响应实现类
 * @see {@link RcListActivity}
 */
class BackToTabListener implements View.OnClickListener {

	final RcListActivity activity;

	/**
	 * 返回查找tab界面监听响应实现类构建函数
	 */
	BackToTabListener(RcListActivity param_activity) {
		this.activity = param_activity;
	}

	@Override
	public void onClick(View param_view) {
		((ResourceTabActivity)activity.getParent()).setPendingGroupId(null);
		activity.finish();
	}

}
