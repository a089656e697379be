/*
 * Dialog button handler that only dismisses the dialog it belongs to; the EsToolView it is built
 * with is not consulted on click.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.DialogInterface;

// ---------------------------------------------关闭对话框--------------------------------------------
class CloseDialogListener implements DialogInterface.OnClickListener
{
	final EsToolView toolView;

	CloseDialogListener( EsToolView pParent )
	{
		this.toolView = pParent;
	}

	@Override
	public void onClick( DialogInterface pDialog, int pWitch )
	{
		pDialog.dismiss();
	}
}
