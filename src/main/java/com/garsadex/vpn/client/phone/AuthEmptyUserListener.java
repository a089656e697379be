/*
 * Attached to the alert shown for an empty user name; pressing its button reopens the password
 * dialog through the parent listener's AuthActivity.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

class AuthEmptyUserListener implements DialogInterface.OnClickListener {
	final AuthLoginClickListener parent;

	AuthEmptyUserListener(AuthLoginClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		parent.activity.showPasswordDialog();
	}
}
