package com.garsadex.vpn.client.phone;

import android.net.vpn.VpnState;

import com.garsadex.vpn.client.phone.connection.ConnectionListener;

/**
 * Ends the in-app PPTP connection started by connectVpn: CONNECTED completes it as a success, a
 * return to IDLE as a failure.
 */
class VpnStateListener implements ConnectionListener {

	final ResourceTabActivity activity;

	VpnStateListener(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onStateChanged(VpnState state, int error) {
		if (state == VpnState.CONNECTED) {
			activity.finishVpnConnect(true);
		} else if (state == VpnState.IDLE) {
			activity.finishVpnConnect(false);
		}
	}
}
