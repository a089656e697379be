/*
 * Schedules one ReconnectTask on its own named timer thread: mode 1 fires after 30 s and mode 2
 * after 2 s. Any other mode is stored but schedules nothing.
 */
package com.garsadex.vpn.client.rdp.phone;

import java.util.Timer;

class ReconnectionTimer extends Timer {
	final RdpViewActivity activity;
	int reconnectMode;

	public ReconnectionTimer(RdpViewActivity rdpviewactivity) {
		super("Reconnection Timer");
		reconnectMode = 0;
		activity = rdpviewactivity;
	}

	public void scheduleReconnect(int mode) {
		reconnectMode = mode;
		if (mode == 1)
			schedule(new ReconnectTask(this), 30000L);
		else if (mode == 2)
			schedule(new ReconnectTask(this), 2000L);
	}
}
