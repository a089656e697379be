package com.garsadex.vpn.client.phone;

/**
 * Result of ResourceTabActivity.connectVpn: onCancel when the tunnel is up, so the pending prompt
 * is no longer needed, and onComplete when the attempt ended without it.
 */
public interface ActionCallback {
	void onCancel();

	void onComplete();
}
