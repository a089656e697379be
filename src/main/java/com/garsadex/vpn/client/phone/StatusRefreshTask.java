/*
 * Timer callback that, on each tick, posts a StatusUpdateRunnable to the activity's UI thread,
 * because views may only be changed there.
 */
package com.garsadex.vpn.client.phone;

import java.util.TimerTask;

class StatusRefreshTask extends TimerTask {
	final ServiceStatusActivity activity;

	StatusRefreshTask(ServiceStatusActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new StatusUpdateRunnable(this));
	}
}
