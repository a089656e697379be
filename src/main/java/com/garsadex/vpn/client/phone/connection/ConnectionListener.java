package com.garsadex.vpn.client.phone.connection;

import android.net.vpn.VpnState;

/**
 * VPN链接状态变更回调接口
 */
public interface ConnectionListener {
	/**
	 * VPN链接状态变更回调事件处理函数
	 * @param state 当前VPN链接状态
	 * @param error VPN链接失败的错误代码
	 */
	void onStateChanged(VpnState state, int error);
}
