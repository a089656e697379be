// Stand-in for the RDP engine (com.garsadex.vpn.rdp.proto), a remote-desktop renderer and protocol
// that is not rebuilt here.
// The connection options the engine reads from the visit bundle.
package com.garsadex.vpn.rdp.proto;

import android.os.Bundle;

public class Options {
	public int rcType = 0;
	public String rcName = "";
	public int rcId = 0;
	public String ip = "";
	public int port = 3389;
	public int serverId = 0;
	public int width = 800;
	public int height = 600;
	public int logonVCFlag = 0;
	/** The first connect launches the visited app; a reused session launches it explicitly. */
	public boolean newRapp = true;
	public String appParam = null;
	/** A remote-open session opens this file of the cloud storage in the remote app. */
	public int storageId = 0;
	public String filePath = null;

	public Options(Bundle bundle) {
		rcType = bundle.getInt("rctype");
		rcName = bundle.getString("rcname", "");
		rcId = bundle.getInt("rcid");
		ip = bundle.getString("ip", "");
		port = bundle.getInt("port", 3389);
		serverId = bundle.getInt("serverid");
		width = bundle.getInt("width", 800);
		height = bundle.getInt("height", 600);
		storageId = bundle.getInt("storageid");
		filePath = bundle.getString("filepath");
		setRappParam(bundle);
	}

	/** Takes the app to launch from a later visit of the same session. */
	public void setRappParam(Bundle bundle) {
		appParam = bundle.getString("appparam");
		String name = bundle.getString("rcname");
		if (name != null) {
			rcName = name;
		}
	}
}
