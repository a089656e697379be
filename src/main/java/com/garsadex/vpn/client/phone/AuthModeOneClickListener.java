/*
 * Dismisses the dialog, then forwards the choice fixed at construction to onAuthAction with a
 * second argument of 0, ignoring the clicked button index.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

class AuthModeOneClickListener implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final int choice;

	AuthModeOneClickListener(AuthActivity activity, int choice) {
		this.activity = activity;
		this.choice = choice;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.onAuthAction(choice, 0);
	}
}
