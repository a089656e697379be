// Stand-in for the RDP engine (com.garsadex.vpn.rdp.proto), a remote-desktop renderer and protocol
// that is not rebuilt here.
// The remote cursor as the engine tracks it.
package com.garsadex.vpn.rdp.proto;

public class CursorInfo {
	public int cursorX = 0;
	public int cursorY = 0;
	public boolean landscape = true;

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}
}
