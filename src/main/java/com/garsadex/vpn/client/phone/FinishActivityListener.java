/*
 * Dialog button handler that, for any button, finishes the given ResourceTabActivity and then
 * exits the whole app through ProcessUtils.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

import com.garsadex.vpn.client.phone.utils.ProcessUtils;

class FinishActivityListener implements DialogInterface.OnClickListener {
	
	final ResourceTabActivity activity;
	
	FinishActivityListener(ResourceTabActivity activity) {
		this.activity = activity;
	}
	
	public void onClick(DialogInterface dialog, int which) {
        activity.finish();
        ProcessUtils.exitApp(activity);
	}

}
