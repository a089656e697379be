// Stand-in for the RDP engine (com.garsadex.vpn.rdp.proto), a remote-desktop renderer and protocol
// that is not rebuilt here.
// One remote program window that the engine knows of.
package com.garsadex.vpn.rdp.proto;

import android.graphics.drawable.Drawable;

public class RdpProgramInfo {
	public long programId = 0;
	public int windowId = 0;
	public String title = "";
	/** 1 running; the other values index the client's rdp_record_status texts. */
	public int status = 1;
	public boolean hidden = false;
	public Drawable icon = null;
}
