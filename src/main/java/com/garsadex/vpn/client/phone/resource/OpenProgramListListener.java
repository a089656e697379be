/*
 * Click handler that starts ProgramListActivity with an explicit intent. The list activity is not
 * finished, so it stays in the back stack beneath the new screen.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Intent;
import android.view.View;

/**
 * 资源界面启动程序列表实现类
 * @see {@link RcListActivity}
 */
class OpenProgramListListener implements View.OnClickListener {

	final RcListActivity activity;

	/**
	 * 资源界面启动程序列表实现类构建函数
	 */
	OpenProgramListListener(RcListActivity param_activity) {
		this.activity = param_activity;
	}

	@Override
	public void onClick(View param_view) {
		Intent localIntent = new Intent(activity, ProgramListActivity.class);
		activity.startActivity(localIntent);
		return;
	}

}
