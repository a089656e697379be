package com.garsadex.vpn.client.phone;

import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;

/**
 * Stops the L3VPN tunnel service, if it runs, away from the UI thread.
 */
class StopVpnServiceThread extends Thread {

	final ResourceTabActivity activity;

	StopVpnServiceThread(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		SvpnServiceManager mgr = SvpnServiceManager.getInstance();
		if (mgr.isServiceRun()) {
			mgr.stopVpnService(activity);
		}
	}
}
