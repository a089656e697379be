/*
 * Runs on the UI thread for each UiRefreshTask tick and calls updateSessionCounter on that task's
 * activity.
 */
package com.garsadex.vpn.client.phone.resource;

/**
 * 资源界面定时任务在UI线程中的执行体
 * @see {@link RcListActivity}
 */
class UiRefreshRunnable implements Runnable {
	final UiRefreshTask task;

	/**
	 * 构造函数
	 */
	UiRefreshRunnable(UiRefreshTask param_task) {
		this.task = param_task;
	}

	@Override
	public void run() {
		task.activity.updateSessionCounter();
	}

}
