package com.garsadex.vpn.client.phone.resource;

/**
 * Runs on the UI thread and calls updateSessionCounter on the task's activity.
 */
class RefreshRunnable implements Runnable {
	
	final RefreshTimerTask task;

	RefreshRunnable(RefreshTimerTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.updateSessionCounter();
	}

}
