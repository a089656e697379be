package com.garsadex.vpn.client.rdp.phone;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnCancelListener {
	final RdpViewActivity activity;

	CancelDialogListener(RdpViewActivity rdpviewactivity) {
		activity = rdpviewactivity;
	}

	/**
	 * Releases the remote view and drops the activity's reference to the cancelled
	 * dialog.
	 */
	public void onCancel(DialogInterface dialoginterface) {
		activity.releaseRemoteView();
		activity.disconnectDialog = null;
	}
}
