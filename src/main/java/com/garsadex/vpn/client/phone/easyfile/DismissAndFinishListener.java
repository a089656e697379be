/*
 * Dialog button handler that dismisses the dialog and then finishes the activity, closing the
 * screen.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class DismissAndFinishListener implements DialogInterface.OnClickListener {

	final EsBaseFileActivity activity;

	DismissAndFinishListener(EsBaseFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
