package com.garsadex.vpn.client.phone;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Messages of ResourceTabActivity: 0 shows the dialog whose id is in arg1, 1 ends the back-to-exit
 * wait, 2 shows the unread count in arg1 on the More tab.
 */
class ResourceTabHandler extends Handler {

	final ResourceTabActivity activity;

	ResourceTabHandler(ResourceTabActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			activity.showDialog(msg.arg1);
			break;
		case 1:
			activity.exitPending = false;
			break;
		case 2:
			activity.setUnreadCount(msg.arg1);
			break;
		default:
			break;
		}
	}
}
