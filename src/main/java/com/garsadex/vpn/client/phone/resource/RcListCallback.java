/*
 * Receives VPN start results and forwards them to the activity's handler on its thread, as message
 * 1 when the VPN is ready and message 2 when it fails.
 */
package com.garsadex.vpn.client.phone.resource;

import com.garsadex.vpn.client.phone.ActionCallback;

/**
 * 资源界面操作结果回调
 * @see {@link RcListBaseActivity}
 */
class RcListCallback implements ActionCallback {

	final RcListBaseActivity activity;

	/**
	 * 资源界面操作结果回调构建函数
	 */
	RcListCallback(RcListBaseActivity param_activity) {
		this.activity = param_activity;
	}

	@Override
	public void onVpnReady() {
		activity.handler.sendEmptyMessage(1);
	}

	@Override
	public void onVpnFailed() {
		// On failure, the static sFirstRun flag is set back to true before the message is posted.
		RcListBaseActivity.sFirstRun = true;
		activity.handler.sendEmptyMessage(2);
	}

}
