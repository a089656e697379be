/*
 * Dialog button handler that only dismisses the dialog; onClick does not read the stored activity
 * reference.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

	final EsBaseFileActivity activity;

	CancelDialogListener(EsBaseFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
