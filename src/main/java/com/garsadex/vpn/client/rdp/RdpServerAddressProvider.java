package com.garsadex.vpn.client.rdp;

import android.content.Context;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * What the RDP engine asks the client for: the gateway to tunnel through, the login token and
 * certificate, and the current connect state.
 */
public interface RdpServerAddressProvider {
	public InetSocketAddress getProxyAddress();

	public Context getContext();

	public byte[] getSessionToken();

	public byte[] getCertificate();

	public ArrayList getServerList();

	public String getServerName();

	public int getConnectState();
}
