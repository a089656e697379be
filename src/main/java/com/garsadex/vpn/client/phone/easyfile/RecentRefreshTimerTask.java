/*
 * TimerTask that hands a counter refresh for the recent-file activity to the UI thread.
 */
package com.garsadex.vpn.client.phone.easyfile;

import java.util.TimerTask;

class RecentRefreshTimerTask extends TimerTask
{
	final EsRecentFileActivity activity;
	
	RecentRefreshTimerTask(EsRecentFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		// TimerTask runs on the Timer's thread, so the work is posted with runOnUiThread.
		activity.runOnUiThread(new RecentRefreshRunnable(this));
	}

}
