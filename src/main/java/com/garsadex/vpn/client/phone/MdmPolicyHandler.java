/*
 * Handles messages for the policy screen: message 0 marks the policy as loaded and refreshes the
 * list, message 1 shows a long error toast, and other codes are ignored.
 */
package com.garsadex.vpn.client.phone;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class MdmPolicyHandler extends Handler
{	
	final MdmDevicePolicyActivity activity;
	
	MdmPolicyHandler(MdmDevicePolicyActivity activity) {
		this.activity = activity;
	}
	
	public void handleMessage(Message msg) {
		switch(msg.what){
		case 0:
			activity.policyLoaded = true;
			activity.refreshPolicyList();
			break;
			
		case 1:
			Toast.makeText(activity, "服务发生错误", Toast.LENGTH_LONG).show();
			break;
			
		default:
			break;
		}
	}
}
