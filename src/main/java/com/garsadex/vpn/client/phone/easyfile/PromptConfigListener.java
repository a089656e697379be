/*
 * Dialog button handler that only records the checkbox choice under configKey and dismisses the
 * dialog.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

class PromptConfigListener implements DialogInterface.OnClickListener {

	final EsBaseFileActivity activity;

	final CheckBox checkBox;

	final String configKey;

	PromptConfigListener(EsBaseFileActivity activity, CheckBox checkBox, String configKey) {
		this.activity = activity;
		this.checkBox = checkBox;
		this.configKey = configKey;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Unchecked stores 1 and checked stores 0, the same mapping ConfirmActionListener uses,
		// but no operation follows here.
		int value = !this.checkBox.isChecked() ? 1 : 0;
		EsUtil.putConfig(this.activity.appContext, configKey, value);

		dialog.dismiss();
	}
}
