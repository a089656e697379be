/*
 * Click handler that closes the share activity by calling finish on it.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

class ShareFinishClickListener implements View.OnClickListener
{
	private final EsShareActivity activity;
	
	ShareFinishClickListener(EsShareActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.finish();
	}
}
