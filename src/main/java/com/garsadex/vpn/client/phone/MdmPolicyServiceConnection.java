/*
 * Connects the device-policy screen to the MDM service. On connect it stores the proxy and
 * registers the status callback, posting message 1 to show an error if registration throws. On
 * disconnect it tries to unregister, then clears the proxy.
 */
package com.garsadex.vpn.client.phone;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garsadex.vpn.client.service.mdm.IMdmManager;

class MdmPolicyServiceConnection implements ServiceConnection
{
	final MdmDevicePolicyActivity	activity;
	
	MdmPolicyServiceConnection(MdmDevicePolicyActivity activity) {
		this.activity = activity;
	}
	
	public void onServiceConnected(ComponentName className, IBinder service) {
    	// If asInterface yields null, the register call below throws, and the catch turns that
    	// into the same error message.
    	activity.mdmManager = IMdmManager.Stub.asInterface(service);
        try {
        	activity.mdmManager.registerPolicyStatusCallback(activity.statusCallback);
		} catch (Exception e) {
			e.printStackTrace();
			activity.handler.sendEmptyMessage(1);
		}
    }

    public void onServiceDisconnected(ComponentName className) {
    	if (activity.mdmManager != null) {
    		try {
				activity.mdmManager.unregisterPolicyStatusCallback(activity.statusCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
    		activity.mdmManager = null;
    	}
    }

}
