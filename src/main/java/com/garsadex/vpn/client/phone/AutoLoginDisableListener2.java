/*
 * Dialog button handler that turns auto-login off in two places: in stored settings through
 * PasswordCipher, using ResourceTabActivity's static context, and in AutologinActivity's static
 * flag.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

import com.garsadex.vpn.client.service.utils.PasswordCipher;

class AutoLoginDisableListener2 implements DialogInterface.OnClickListener {
	
	final ResourceTabActivity	activity;

	AutoLoginDisableListener2(ResourceTabActivity activity) {
		this.activity = activity;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		PasswordCipher.setAutoLogin(ResourceTabActivity.contextRef, false, null);
        AutologinActivity.autoLogin = false;
	}
};
