/*
 * Handler that makes the notification activity build its list on message what 0; it ignores every
 * other message.
 */
package com.garsadex.vpn.client.phone;

import android.os.Handler;
import android.os.Message;

class MdmNotifyHandler extends Handler 
{
	final MdmNotificationActivity activity;
	
	MdmNotifyHandler(MdmNotificationActivity activity) {
		this.activity = activity;
	}
	
	@Override  
    public void handleMessage(Message msg) {  
		 if (msg.what == 0) {
		    	activity.initNotifyList();
		 }
	}
}
