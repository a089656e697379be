/*
 * Click handler that closes the recent-file activity by calling finish on it.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

class RecentFinishClickListener implements View.OnClickListener
{
	private final EsRecentFileActivity activity;
	
	RecentFinishClickListener(EsRecentFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.finish();
	}
}
