/*
 * A timer task that moves work from the timer thread to the activity's UI thread by posting a
 * FavoriteRefreshRunnable.
 */
package com.garsadex.vpn.client.phone.resource;

import java.util.TimerTask;

class FavoriteRefreshTask extends TimerTask
{
	final FavoriteActivity activity;

	FavoriteRefreshTask(FavoriteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.runOnUiThread(new FavoriteRefreshRunnable(this));
	}
}
