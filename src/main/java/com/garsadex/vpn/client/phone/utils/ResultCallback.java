/*
 * Reports an operation's outcome with no data: onSuccess or onFailure.
 */
package com.garsadex.vpn.client.phone.utils;

public interface ResultCallback {
	public void onSuccess();
	public void onFailure();
}
