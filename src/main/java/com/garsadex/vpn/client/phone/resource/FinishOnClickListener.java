/*
 * Dialog button handler that finishes the given activity and then has ProcessUtils exit the app;
 * which button was pressed is ignored.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.DialogInterface;

import com.garsadex.vpn.client.phone.utils.ProcessUtils;

class FinishOnClickListener implements DialogInterface.OnClickListener {
	
	final BaseActivity activity;
	
	FinishOnClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
		ProcessUtils.exitApp(activity);
	}

}
