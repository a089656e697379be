/*
 * Callback reporting a chosen InstalledApp together with its list position.
 */
package com.garsadex.vpn.client.phone.appstore;

import com.garsadex.vpn.client.service.appstore.InstalledApp;

public interface AppSelectListener {

	public void onAppSelected(int pos, InstalledApp app);

}
