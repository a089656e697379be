/*
 * Dispatches messages to AuthActivity by their what code: 2 finishes authentication, 3 requests
 * pre-auth, 4 completes login, and any other code is ignored.
 */
package com.garsadex.vpn.client.phone;

import android.os.Handler;
import android.os.Message;

class AuthHandler extends Handler {
	final AuthActivity activity;

	AuthHandler(AuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			activity.finishAuthentication();
			break;
		case 3:
			activity.requestPreAuth();
			break;
		case 4:
			activity.completeLogin();
			break;
		}
	}
}
