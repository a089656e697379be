// Stand-in for the RDP engine (com.garsadex.vpn.rdp.proto), a remote-desktop renderer and protocol
// that is not rebuilt here.
// This is the engine's exception for a session that cannot be set up.
package com.garsadex.vpn.rdp.proto;

public class RdpException extends Exception {
	public RdpException(String message) {
		super(message);
	}
}
