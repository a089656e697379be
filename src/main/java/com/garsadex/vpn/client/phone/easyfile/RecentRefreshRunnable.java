/*
 * Runnable that calls refreshCounter on the activity reached through its timer task.
 */
package com.garsadex.vpn.client.phone.easyfile;

class RecentRefreshRunnable implements Runnable
{
	private final RecentRefreshTimerTask task;
	
	RecentRefreshRunnable(RecentRefreshTimerTask task)
	{
		this.task = task;
	}
	
	@Override
	public void run()
	{
		task.activity.refreshCounter();
	}
}
