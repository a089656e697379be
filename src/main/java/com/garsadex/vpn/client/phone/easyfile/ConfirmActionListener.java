/*
 * Dialog button handler that saves the checkbox choice under configKey, then continues the pending
 * operation selected by operationType.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

class ConfirmActionListener implements DialogInterface.OnClickListener {

	final EsBaseFileActivity activity;

	final CheckBox checkBox;

	final String configKey;

	ConfirmActionListener(EsBaseFileActivity activity, CheckBox checkBox, String configKey) {
		this.activity = activity;
		this.checkBox = checkBox;
		this.configKey = configKey;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Stores 1 when the box is unchecked and 0 when it is checked, so ticking it saves 0.
		int value = !checkBox.isChecked() ? 1 : 0;
		EsUtil.putConfig(activity.appContext, configKey, value);

		if (activity.operationType == 3) {
			activity.confirmTransfer();
		} else if (activity.operationType == 4 || activity.operationType == 5) {
			// For types 4 and 5, a failed EsUtil.isAvailable check shows the capacity dialog
			// instead of starting the transfer.
			if (!EsUtil.isAvailable(activity.appContext)) {
				activity.showCapacityDialog();
			} else {
				activity.confirmTransfer();
			}
		}
		// The dialog is dismissed for every type; types other than 3, 4 and 5 only save the
		// setting.
		dialog.dismiss();
	}
}
