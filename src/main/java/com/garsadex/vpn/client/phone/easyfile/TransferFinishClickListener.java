/*
 * Click handler that closes the transfer activity by calling finish on it.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

class TransferFinishClickListener implements View.OnClickListener
{
	private final EsTransferFileActivity activity;
	
	TransferFinishClickListener(EsTransferFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.finish();
	}
}
