/*
 * Dialog button handler for the download screen that only dismisses the dialog; the activity field
 * is unused here.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class CloseDownloadDialogListener implements DialogInterface.OnClickListener {

	final EsDownLoadActivity activity;

	CloseDownloadDialogListener(EsDownLoadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
