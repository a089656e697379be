/*
 * TimerTask that hands an icon update for the transfer activity to the UI thread.
 */
package com.garsadex.vpn.client.phone.easyfile;

import java.util.TimerTask;

class TransferRefreshTimerTask extends TimerTask
{
	final EsTransferFileActivity activity;
	
	TransferRefreshTimerTask(EsTransferFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		// TimerTask runs on the Timer's thread, so the update is posted with runOnUiThread.
		activity.runOnUiThread(new TransferRefreshRunnable(this));
	}

}
