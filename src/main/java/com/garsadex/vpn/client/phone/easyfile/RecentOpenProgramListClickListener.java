/*
 * Click handler that opens ProgramListActivity with an explicit intent, using the recent-file
 * activity as context.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.Intent;
import android.view.View;

import com.garsadex.vpn.client.phone.resource.ProgramListActivity;

class RecentOpenProgramListClickListener implements View.OnClickListener
{
	private final EsRecentFileActivity activity;
	
	RecentOpenProgramListClickListener(EsRecentFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent(activity,ProgramListActivity.class);
		// This handler does not finish the recent-file activity, so that screen remains
		// underneath.
		activity.startActivity(intent);
	}
}
