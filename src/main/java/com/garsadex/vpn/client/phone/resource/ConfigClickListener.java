/*
 * Click handler for a resource's config button that reads the resource id stored as the button's
 * tag and passes it to the activity's openRemoteConfig.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

/**
 * 资源配置按钮响应功能回调实现类
 * @see {@link RcPcViewAdapter}
 * @see {@link RcListActivity}
 */
class ConfigClickListener implements View.OnClickListener {

	final RcPcViewAdapter adapter;

	/**
	 * 资源配置按钮响应功能回调实现类构建函数
	 */
	ConfigClickListener(RcPcViewAdapter param_adapter) {
		this.adapter = param_adapter;
	}

	@Override
	public void onClick(View param_view) {
		// The tag comes from the item's "id" entry in RcPcViewAdapter.getView, and a tag that is
		// not a String throws ClassCastException here.
		adapter.activity.openRemoteConfig((String) param_view.getTag());
		return;
	}

}
