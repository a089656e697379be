package com.garsadex.vpn.client.phone;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.rdp.RdpCallback;

/**
 * Shows the progress of a remote app visit in the main screen's progress frame. The session
 * manager calls onConnected when the session limit is reached.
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

	@Override
	public void onConnected() {
		activity.hideProgress();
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
	public void onStateChanged(boolean onOff, CharSequence msg) {
		activity.hideProgress();
		if (!onOff && msg != null) {
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDisconnected() {
		activity.hideProgress();
	}
}
