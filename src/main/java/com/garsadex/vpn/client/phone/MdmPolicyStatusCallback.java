/*
 * Binder stub that copies each reported policy status into the activity's fields, then posts
 * message 0 so the activity's handler marks the policy as loaded and refreshes the list. The
 * fields are written before the post, so the handler reads the new values.
 */
package com.garsadex.vpn.client.phone;

import com.garsadex.vpn.client.service.mdm.IPolicyStatusCallback;

class MdmPolicyStatusCallback extends IPolicyStatusCallback.Stub
{
	final MdmDevicePolicyActivity activity;
	
	MdmPolicyStatusCallback(MdmDevicePolicyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void reportPolicyStatus(boolean deviceInvalid, boolean isRooted,
			boolean appInvalid, int securityLevel, long latestTime) {
		activity.deviceInvalid = deviceInvalid;
		activity.rooted = isRooted;
		activity.appInvalid = appInvalid;
		activity.passwordPolicy = securityLevel;
		activity.latestConnectTime = latestTime;
		
		activity.handler.sendEmptyMessage(0);
	}

}
