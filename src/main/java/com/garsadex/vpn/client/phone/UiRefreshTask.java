package com.garsadex.vpn.client.phone;

import java.util.TimerTask;

/**
 * Timeout of connectVpn: the connection that has not come up by now ends as a failure, on the UI
 * thread.
 */
class UiRefreshTask extends TimerTask {

	final ResourceTabActivity activity;

	UiRefreshTask(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finishVpnConnect(false);
			}
		});
	}
}
