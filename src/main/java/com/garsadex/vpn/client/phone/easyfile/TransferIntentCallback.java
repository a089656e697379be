package com.garsadex.vpn.client.phone.easyfile;

import android.content.Intent;

import com.garsadex.vpn.client.phone.easyfile.data.ResultListener;

class TransferIntentCallback implements ResultListener
{
	private final EsTransferFileActivity activity;
	
	TransferIntentCallback(EsTransferFileActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onResult(Intent intent) 
	{
		// Forwards every result intent unchanged; all handling lives in handleTransferIntent.
		activity.handleTransferIntent(intent) ;
	} 
}
