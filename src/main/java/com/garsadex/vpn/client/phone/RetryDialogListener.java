package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

/**
 * Logs out and goes back to the login screen.
 */
class RetryDialogListener implements DialogInterface.OnClickListener {

	final ResourceTabActivity activity;

	RetryDialogListener(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.logout(0);
	}
}
