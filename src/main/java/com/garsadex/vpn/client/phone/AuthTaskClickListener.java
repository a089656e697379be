/*
 * On any button click, hides the keyboard for the stored view, cancels the ChecksumImageTask held
 * as taskView's tag if there is one, and clears the tag; no authentication call follows.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;

class AuthTaskClickListener implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final View view;
	final View taskView;

	AuthTaskClickListener(AuthActivity activity, View view, View taskView) {
		this.activity = activity;
		this.view = view;
		this.taskView = taskView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.hideKeyboard(view);
		ChecksumImageTask task = (ChecksumImageTask) taskView.getTag();
		if (task != null) {
			task.cancel(false);
		}
		taskView.setTag(null);
	}
}
