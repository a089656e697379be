/*
 * Runnable that calls updateProgramIcon on the activity reached through its timer task.
 */
package com.garsadex.vpn.client.phone.easyfile;

class TransferRefreshRunnable implements Runnable
{
	private final TransferRefreshTimerTask task;
	
	TransferRefreshRunnable(TransferRefreshTimerTask task)
	{
		this.task = task;
	}
	
	@Override
	public void run()
	{
		task.activity.updateProgramIcon();
	}
}
