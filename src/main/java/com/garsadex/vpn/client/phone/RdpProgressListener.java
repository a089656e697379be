package com.garsadex.vpn.client.phone;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.rdp.RdpCallback;

/**
 * Shows the progress of a remote app visit in the main screen's progress frame. The session
 * manager calls onSessionLimitReached when the session limit is reached.
 */
class RdpProgressListener implements RdpCallback {

	final ResourceTabActivity activity;

	RdpProgressListener(ResourceTabActivity activity) {
		this.activity = activity;
	}

	private void showProgress(CharSequence text) {
		((TextView) activity.findViewById(R.id.progress_text)).setText(text);
		activity.progressView.setVisibility(View.VISIBLE);
		activity.progressShowing = true;
	}

	/** Hides the frame only: hideProgress is the cancel button's, which also drops the visit. */
	private void hide() {
		activity.progressView.setVisibility(View.GONE);
		activity.progressShowing = false;
	}

	@Override
	public void onSessionLimitReached() {
		hide();
		activity.showDialog(6);
	}

	@Override
	public void showStatus(int x, int y, CharSequence status) {
		showProgress(status);
	}

	@Override
	public void showMessage(String title, CharSequence msg) {
		showProgress(msg);
	}

	@Override
	public void onStateChanged(boolean success, CharSequence msg) {
		hide();
		if (!success && msg != null) {
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onVisitThrottled() {
		hide();
	}
}
