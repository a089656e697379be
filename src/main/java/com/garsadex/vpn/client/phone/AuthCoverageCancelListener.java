/*
 * On dialog cancel, logs a debug entry under the Coverage tag, hides the soft keyboard for the
 * stored view, then calls requestPreAuth on the AuthActivity.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;

import com.garsadex.vpn.client.service.utils.logger.Log;

class AuthCoverageCancelListener implements DialogInterface.OnCancelListener {
	final AuthActivity activity;
	final View view;

	AuthCoverageCancelListener(AuthActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Log.debug("Coverage", "");
		activity.hideKeyboard(view);
		activity.requestPreAuth();
	}
}
