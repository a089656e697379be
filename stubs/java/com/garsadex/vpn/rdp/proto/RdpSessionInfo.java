// Stand-in for the RDP engine (com.garsadex.vpn.rdp.proto), a remote-desktop renderer and protocol
// that is not rebuilt here.
// What the engine knows of one session: its options, its program windows, cursor and channels.
package com.garsadex.vpn.rdp.proto;

import com.garsadex.vpn.rdp.proto.channels.eim.EimChannel;

import java.util.Map;
import java.util.TreeMap;

public class RdpSessionInfo {
	public final Options options;
	/** programId -> RdpProgramInfo; users lock it while iterating. */
	public final Map rdpProgramMap = new TreeMap();
	public CursorInfo cursor = null;
	public final EimChannel eimVChannel = new EimChannel();
	int trayCount = 0;

	RdpSessionInfo(Options options) {
		this.options = options;
	}

	public int getTrayCount() {
		return trayCount;
	}
}
