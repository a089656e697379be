// Stand-in for the RDP engine (com.garsadex.vpn.rdp.proto), a remote-desktop renderer and protocol
// that is not rebuilt here.
// It keeps the EIM channels that the sessions opened.
package com.garsadex.vpn.rdp.proto.channels.eim;

import java.util.ArrayList;
import java.util.List;

public class ChannelManager {
	private static final List<EimChannel> channels = new ArrayList<EimChannel>();

	static synchronized void add(EimChannel channel) {
		channels.add(channel);
	}

	/** Marks every channel disconnected and forgets them (on logout). */
	public static synchronized void reset() {
		for (EimChannel channel : channels) {
			channel.setDisconnected(true);
		}
		channels.clear();
	}
}
