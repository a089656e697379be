/*
 * When its dialog is cancelled, hides the keyboard for the stored view, cancels any
 * ChecksumImageTask kept as taskView's tag and clears that tag; unlike the other cancel listeners
 * it does not call requestPreAuth.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;

class AuthTaskCancelListener2 implements DialogInterface.OnCancelListener {
	final AuthActivity activity;
	final View view;
	final View taskView;

	AuthTaskCancelListener2(AuthActivity activity, View view, View taskView) {
		this.activity = activity;
		this.view = view;
		this.taskView = taskView;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.hideKeyboard(view);
		ChecksumImageTask task = (ChecksumImageTask) taskView.getTag();
		if (task != null) {
			task.cancel(false);
		}
		taskView.setTag(null);
	}
}
