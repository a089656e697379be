/*
 * Handles a dialog's confirm button: it hides the keyboard, cancels any ChecksumImageTask still
 * tied to taskView, then passes the stored username and server values with the typed checksum text
 * to submitPasswordAuth.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class AuthCredentialClickListener implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final View view;
	final View taskView;
	final EditText input;
	final String username;
	final String server;

	AuthCredentialClickListener(AuthActivity activity, View view,
			View taskView, EditText input, String username, String server) {
		this.activity = activity;
		this.view = view;
		this.taskView = taskView;
		this.input = input;
		this.username = username;
		this.server = server;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.hideKeyboard(view);
		ChecksumImageTask task = (ChecksumImageTask) taskView.getTag();
		if (task != null) {
			task.cancel(false);
		}
		// The tag is cleared even when no task was stored, so taskView never keeps a reference to
		// a task that has already been cancelled.
		taskView.setTag(null);

		String checkSum = input.getText().toString();
		activity.submitPasswordAuth(username, server, checkSum);
	}
}
