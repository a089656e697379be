/*
 * Timer task that runs on the timer thread and posts a UiRefreshRunnable to the activity's UI
 * thread, so the session counter updates there.
 */
package com.garsadex.vpn.client.phone.resource;

import java.util.TimerTask;

/**
 * 资源界面UI列表定时刷新Task
 * @see {@link RcListActivity}
 */
class UiRefreshTask extends TimerTask {

	final RcListActivity activity;

	/**
	 * 资源界面UI列表定时刷新Task构建函数
	 */
	UiRefreshTask(RcListActivity param_activity) {
		this.activity = param_activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new UiRefreshRunnable(this));
		return;
	}

}
