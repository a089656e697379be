/*
 * Dialog button handler that shows the loading dialog and switches the activity to mode 2. It then
 * relists savedPath on a ListDirectoryThread, off the UI thread.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class ConfirmRefreshListener implements DialogInterface.OnClickListener {

	final EsBaseFileActivity activity;

	ConfirmRefreshListener(EsBaseFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.showLoadingDialog();
		this.activity.switchMode(2);

		new ListDirectoryThread(this).start();
	}
}
