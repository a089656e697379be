/*
 * On dialog cancel, hides the soft keyboard for the stored view and then calls requestPreAuth on
 * the AuthActivity.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;

class AuthViewCancelListener implements DialogInterface.OnCancelListener {
	final AuthActivity activity;
	final View view;

	AuthViewCancelListener(AuthActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.hideKeyboard(view);
		activity.requestPreAuth();
	}
}
