/*
 * Click handler that closes the upload activity by calling finish on it.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

class UploadFinishClickListener implements View.OnClickListener
{
	private final EsUpLoadActivity activity;
	
	UploadFinishClickListener(EsUpLoadActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.finish();
	}
}
