/*
 * Click handler that opens the system VPN settings screen through the "android.net.vpn.SETTINGS"
 * action and then closes the help activity.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Intent;
import android.view.View;

class VpnSettingsClickListener implements View.OnClickListener {
	
	final PPTPHelpActivity activity;
	
	VpnSettingsClickListener(PPTPHelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent("android.net.vpn.SETTINGS");
		activity.startActivity(intent);
		activity.finish();
	}

}
