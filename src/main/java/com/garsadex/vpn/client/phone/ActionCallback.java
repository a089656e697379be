package com.garsadex.vpn.client.phone;

/**
 * Result of ResourceTabActivity.connectVpn: onVpnReady when the tunnel is up, so the pending prompt
 * is no longer needed, and onVpnFailed when the attempt ended without it.
 */
public interface ActionCallback {
	void onVpnReady();

	void onVpnFailed();
}
