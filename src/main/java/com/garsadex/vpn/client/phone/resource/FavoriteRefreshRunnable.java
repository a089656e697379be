/*
 * FavoriteRefreshTask posts this to the UI thread to call updateSessionCounter on the task's
 * activity.
 */
package com.garsadex.vpn.client.phone.resource;

class FavoriteRefreshRunnable implements Runnable
{
	final FavoriteRefreshTask task;

	FavoriteRefreshRunnable(FavoriteRefreshTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		task.activity.updateSessionCounter();
	}
}
