/*
 * Dialog button handler that starts the activity's transfer through confirmTransfer, then
 * dismisses the dialog once that call returns.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class ActionDialogListener implements DialogInterface.OnClickListener {

	final EsBaseFileActivity activity;

	ActionDialogListener(EsBaseFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.confirmTransfer();
		dialog.dismiss();
	}
}
