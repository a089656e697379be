/*
 * Runs on the UI thread to refresh three status rows: it writes new state_value text into the
 * duration, status and traffic item maps and pushes them to list positions 2, 0 and 3.
 */
package com.garsadex.vpn.client.phone;

class StatusUpdateRunnable implements Runnable {
	final StatusRefreshTask task;

	StatusUpdateRunnable(StatusRefreshTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.durationItem
				.put("state_value", task.activity.durationText());
		task.activity.updateItem(2, task.activity.durationItem);
		task.activity.statusItem.put("state_value",
				task.activity.statusText());
		task.activity.updateItem(0, task.activity.statusItem);
		task.activity.flowItem.put("state_value",
				task.activity.trafficText());
		task.activity.updateItem(3, task.activity.flowItem);
	}
}
