/*
 * When the timer fires, posts a what-10 message to the activity's handler, with the session read
 * at that moment in obj and reconnectMode in arg1.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.os.Message;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {
	final ReconnectionTimer owner;

	ReconnectTask(ReconnectionTimer reconnectiontimer) {
		owner = reconnectiontimer;
	}

	public void run() {
		Message message = Message.obtain();
		message.what = 10;
		message.obj = owner.activity.session;
		message.arg1 = owner.reconnectMode;
		owner.activity.handler.sendMessage(message);
	}
}
