/*
 * Dialog button handler that only dismisses the dialog; its onClick does not use the stored
 * activity.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {

	final EsBaseFileActivity activity;

	CloseDialogListener(EsBaseFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
