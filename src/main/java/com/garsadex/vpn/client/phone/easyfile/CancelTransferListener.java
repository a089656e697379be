/*
 * Click handler for the loading dialog's cancel button. For operationType 1, 2 or 6 it cancels a
 * copy, move or search on the CloudFM file manager, then dismisses the dialog.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.CloudFM;

class CancelTransferListener implements View.OnClickListener {

	final EsBaseFileActivity activity;

	CancelTransferListener(EsBaseFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {

		if (this.activity.operationType == 1) {
			// The cast to CloudFM happens only for activities that are not EsLocalFileActivity;
			// local screens just get the dialog dismissed.
			if (!(this.activity instanceof EsLocalFileActivity)) {
				((CloudFM) this.activity.fileManager).cancelCopy();
			}
		} else if (this.activity.operationType == 2) {
			if (!(this.activity instanceof EsLocalFileActivity)) {
				((CloudFM) this.activity.fileManager).cancelMove();
			}
		} else if (this.activity.operationType == 6) {
			if (!(this.activity instanceof EsLocalFileActivity)) {
				((CloudFM) this.activity.fileManager).cancelSearch();
			}
		}

		// Runs for every operationType, including ones with no cancel call.
		this.activity.loadingDialog.dismiss();

	}
}
