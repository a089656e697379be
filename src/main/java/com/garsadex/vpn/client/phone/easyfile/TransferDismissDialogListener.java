/*
 * Dialog button handler that only dismisses the dialog, whichever button was pressed.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class TransferDismissDialogListener implements DialogInterface.OnClickListener
{
	private final EsTransferFileActivity activity;
	
	TransferDismissDialogListener(EsTransferFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
