package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

/**
 * OK on the startup tip dialog: the startup goes on to the default tab that handleStartupState
 * skipped while the tip was showing.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {

	final ResourceTabActivity activity;

	DismissDialogListener(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showDefaultTab();
	}
}
