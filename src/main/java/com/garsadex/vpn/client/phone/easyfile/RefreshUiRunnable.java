/*
 * Runnable posted by RefreshTimerTask that calls its activity's updateProgramIndicator on the UI
 * thread.
 */
package com.garsadex.vpn.client.phone.easyfile;

class RefreshUiRunnable implements Runnable {

	final RefreshTimerTask parentTask;

	RefreshUiRunnable(RefreshTimerTask parentTask) {
		this.parentTask = parentTask;
	}

	@Override
	public void run() {
		this.parentTask.activity.updateProgramIndicator();
	}
}
