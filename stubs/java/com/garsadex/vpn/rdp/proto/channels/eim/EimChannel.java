// Stand-in for the RDP engine (com.garsadex.vpn.rdp.proto), a remote-desktop renderer and protocol
// that is not rebuilt here.
// The EIM channel carries photos to the remote side; the stand-in has no remote peer: it records
// the file it is sent and the task cancelled.
package com.garsadex.vpn.rdp.proto.channels.eim;

public class EimChannel {
	private boolean disconnected = true;
	public String sentPath;
	public short sentTaskId = -1;
	public int sentScaleType = -1;
	public short cancelledTaskId = -1;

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
		if (disconnected || !new java.io.File(path).isFile()) {
			return false;
		}
		sentPath = path;
		sentTaskId = taskId;
		sentScaleType = scaleType;
		return true;
	}

	public void cancelTask(short taskId) {
		cancelledTaskId = taskId;
	}
}
