/*
 * Calls requestPreAuth on the AuthActivity whenever any button of its dialog is clicked; the
 * button index is not consulted.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

class AuthRetryClickListener implements DialogInterface.OnClickListener {
	final AuthActivity activity;

	AuthRetryClickListener(AuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.requestPreAuth();
	}
}
