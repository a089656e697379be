/*
 * Dialog button handler that first runs confirmTransfer on the tool view, then dismisses the
 * dialog.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.DialogInterface;

class ConfirmRefreshListener implements DialogInterface.OnClickListener
{
	final EsToolView toolView;

	ConfirmRefreshListener( EsToolView pParent )
	{
		this.toolView = pParent;
	}

	@Override
	public void onClick( DialogInterface pDialog, int pWitch )
	{
		toolView.confirmTransfer();
		pDialog.dismiss();
	}
}
