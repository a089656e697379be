/*
 * When its dialog is cancelled, hands control back to the AuthActivity by calling requestPreAuth,
 * with no other cleanup.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

class AuthCancelListener2 implements DialogInterface.OnCancelListener {
	final AuthActivity activity;

	AuthCancelListener2(AuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.requestPreAuth();
	}
}
