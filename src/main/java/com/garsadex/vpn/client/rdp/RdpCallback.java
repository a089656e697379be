/*
 * Session callbacks: progress as step out of stepCount, titled messages, success-or-failure state
 * changes, and session-limit and throttled-visit notices.
 */
package com.garsadex.vpn.client.rdp;

public interface RdpCallback {
	public void onSessionLimitReached();
	
	public void showStatus(int step,int stepCount,CharSequence status);
	
	public void showMessage(String title,CharSequence msg);
	
	public void onStateChanged(boolean success,CharSequence msg);
	
	public void onVisitThrottled();
}
