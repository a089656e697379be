/*
 * Dispatches each message posted to this Handler by its what code to the session manager it was
 * built with. Codes 1 and 13 are forwarded only while enabled is true, codes 14, 17 and 18 are
 * handled regardless, and any other code is ignored.
 */
package com.garsadex.vpn.client.rdp;

import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.rdp.proto.RdpProtocol;

class RdpClientHandler extends Handler {
	final RdpSessionManager client;
	public boolean enabled = false;

	RdpClientHandler(RdpSessionManager client) {
		super();
		this.client = client;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (enabled) {
				client.onSessionEvent((RdpSession) msg.obj, msg.arg1, msg.arg2, msg.getData());
			}
			break;
		case 14:
			client.onLowMemory();
			break;
		case 13:
			if (enabled) {
				client.handleVisitResult(msg.getData());
			}
			break;
		// This case goes through the manager's singleton rather than the client field, and passes
		// this handler along to the protocol code.
		case 18:
			RdpProtocol.handleCommand(msg.getData(), RdpSessionManager.getInstance(),
					this);
			break;
		case 17:
			client.removeSession((RdpSession) msg.obj);
			break;
		}
	}
}
