/*
 * Cancel button handler that delegates entirely to the share activity's onBackAction.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

class ShareCancelClickListener implements View.OnClickListener
{
	private final EsShareActivity activity;
	
	ShareCancelClickListener(EsShareActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.onBackAction();
	}
}
