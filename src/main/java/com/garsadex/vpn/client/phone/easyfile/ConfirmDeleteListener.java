/*
 * Dialog button handler that shows the loading dialog, then deletes the selected files on a
 * DeleteFileThread, off the UI thread.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

	final EsBaseFileActivity activity;

	ConfirmDeleteListener(EsBaseFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showLoadingDialog();
		new DeleteFileThread(this).start();
	}
}
