/*
 * Dialog button handler for logout: resets the activity's VPN state manager to WorkState.NONE,
 * then finishes the activity and exits the app through ProcessUtils, in that order.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.work.WorkState;

class LogoutConfirmListener implements  DialogInterface.OnClickListener {
	
	final ResourceTabActivity activity;
	
	LogoutConfirmListener(ResourceTabActivity activity) {
		this.activity = activity;
	}
	
	public void onClick(DialogInterface dlg, int which) {
        activity.vpnStateManager.setState(WorkState.NONE);
        activity.finish();
        ProcessUtils.exitApp(activity);
	}
}
