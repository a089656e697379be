/*
 * Callback given the row index whose action button AppsListAdapter saw clicked.
 */
package com.garsadex.vpn.client.phone.appstore;

public interface ItemActionListener {
	
	void onClick(int idx);

}
