/*
 * Click handler that opens ProgramListActivity with an explicit intent, using the transfer
 * activity as context.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.Intent;
import android.view.View;

import com.garsadex.vpn.client.phone.resource.ProgramListActivity;

class TransferOpenProgramListClickListener implements View.OnClickListener
{
	private final EsTransferFileActivity activity;
	
	TransferOpenProgramListClickListener(EsTransferFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent(activity,ProgramListActivity.class);
		// This handler does not finish the transfer activity, so that screen remains underneath.
		activity.startActivity(intent);
	}
}
