/*
 * Timer task that posts an RdpCounterUpdater to the activity's UI thread, keeping view work off
 * the timer thread.
 */
package com.garsadex.vpn.client.phone.appstore;

import java.util.TimerTask;

class RdpCounterTimerTask extends TimerTask {

	final AppStoreActivity activity;
	
	RdpCounterTimerTask(AppStoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new RdpCounterUpdater(this));
	}

}
