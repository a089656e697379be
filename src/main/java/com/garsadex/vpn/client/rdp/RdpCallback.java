package com.garsadex.vpn.client.rdp;

/**
 * Callbacks reporting a remote desktop session's connection state and messages.
 */
public interface RdpCallback {
	public void onConnected();
	
	public void showStatus(int x,int y,CharSequence status);
	
	public void showMessage(String title,CharSequence msg);
	
	public void onStateChanged(boolean onOff,CharSequence msg);
	
	public void onDisconnected();
}
