/*
 * Callback contract for a click on an item, delivering its InstalledApp.
 */
package com.garsadex.vpn.client.phone.appstore;

import com.garsadex.vpn.client.service.appstore.InstalledApp;

public interface AppItemClickListener {

	public void onItemClick(InstalledApp app);

}
