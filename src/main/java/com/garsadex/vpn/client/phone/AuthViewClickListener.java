/*
 * On any dialog button click, hides the soft keyboard for the stored view and then calls
 * requestPreAuth on the AuthActivity.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;

class AuthViewClickListener implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final View view;

	AuthViewClickListener(AuthActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.hideKeyboard(view);
		activity.requestPreAuth();
	}
}
