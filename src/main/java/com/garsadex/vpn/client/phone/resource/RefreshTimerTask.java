/*
 * Timer task that, on each run, posts a RefreshRunnable to the activity's UI thread, so the
 * session counter is updated there rather than on the timer thread.
 */
package com.garsadex.vpn.client.phone.resource;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask {

	final RcGrpActivity activity;

	RefreshTimerTask(RcGrpActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new RefreshRunnable(this));
	}
}
