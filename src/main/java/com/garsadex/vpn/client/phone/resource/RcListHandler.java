package com.garsadex.vpn.client.phone.resource;

import android.os.Handler;
import android.os.Message;

/**
 * 资源界面消息处理Handler
 * @see {@link RcListBaseActivity}
 */
class RcListHandler extends Handler {

	final RcListBaseActivity activity;

	/**
	 * 资源界面消息处理Handler构建函数
	 */
	RcListHandler(RcListBaseActivity param_activity) {
		this.activity = param_activity;
	}

	/**
	 * 消息处理实现
	 * @see RcListCallback#onVpnFailed()
	 * @see RcListCallback#onVpnReady()
	 */
	@Override
	public void handleMessage(Message param_message) {
		switch (param_message.what) {
		// What 1 comes from RcListCallback.onVpnReady; any other value, 2 included, is handled as
		// completion.
		case 1:
			activity.visitSelectedHost();
			break;
		default:
			activity.showPptpStartFailed();
		}
	}

}
