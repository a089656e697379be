// Stand-in for the RDP engine (com.garsadex.vpn.rdp.proto), a remote-desktop renderer and protocol
// that is not rebuilt here.
// The EIM channel carries photos to the remote side; the stand-in has no remote peer.
package com.garsadex.vpn.rdp.proto.channels.eim;

public class EimChannel {
	private boolean disconnected = true;

	public EimChannel() {
		ChannelManager.add(this);
	}

	public void setDisconnected(boolean disconnected) {
		this.disconnected = disconnected;
	}

	public boolean isDisconnected() {
		return disconnected;
	}

	/** Without a remote peer nothing is sent; a disconnected channel refuses. */
	public boolean sendFile(String path, short taskId, int scaleType) {
		return !disconnected && new java.io.File(path).isFile();
	}

	public void cancelTask(short taskId) {
	}
}
