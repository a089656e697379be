/*
 * Handles the login button: it hides the keyboard, reads user name and password, then takes one of
 * three paths: an info alert for an empty user, the checksum dialog when randomImageEnabled is
 * set, or direct submission with an empty checksum.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class AuthLoginClickListener implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final View view;
	final EditText userInput;
	final EditText passwordInput;

	AuthLoginClickListener(AuthActivity activity, View view,
			EditText userInput, EditText passwordInput) {
		this.activity = activity;
		this.view = view;
		this.userInput = userInput;
		this.passwordInput = passwordInput;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.hideKeyboard(view);

		// Only the user name is trimmed, so a name made only of spaces counts as empty while the
		// password keeps any surrounding whitespace.
		String pswdUser = userInput.getText().toString().trim();
		String pswdPassword = passwordInput.getText().toString();

		if (pswdUser.length() == 0) {
			activity.showAlert(activity.getString(R.string.info),
					activity.getString(R.string.pswd_auth_user_empty),
					android.R.drawable.ic_dialog_info, new AuthEmptyUserListener(this));
		} else if (activity.randomImageEnabled) {
			activity.showChecksumDialog(pswdUser, pswdPassword, true);
		} else {
			activity.submitPasswordAuth(pswdUser, pswdPassword, "");
		}
	}
}
