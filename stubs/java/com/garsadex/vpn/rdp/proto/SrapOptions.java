// Stand-in for the RDP engine (com.garsadex.vpn.rdp.proto), a remote-desktop renderer and protocol
// that is not rebuilt here.
// These are the gateway's display options for remote apps.
package com.garsadex.vpn.rdp.proto;

import java.io.Serializable;

public class SrapOptions implements Serializable {
	public int lossyCompressType = 0;
	public int lossyCompressQuality = 0;
	public int streamMergeType = 0;
	public boolean lossyCompressConfiguable = false;
	public boolean streamMergeConfigurable = false;
}
