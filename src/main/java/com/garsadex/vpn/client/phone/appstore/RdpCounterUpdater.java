/*
 * Runnable posted to the UI thread that calls the activity's updateRdpCounter.
 */
package com.garsadex.vpn.client.phone.appstore;

class RdpCounterUpdater implements Runnable {

	final RdpCounterTimerTask timerTask;
	
	RdpCounterUpdater(RdpCounterTimerTask tt) {
		timerTask = tt;
	}

	@Override
	public void run() {
		timerTask.activity.updateRdpCounter();
	}

}
