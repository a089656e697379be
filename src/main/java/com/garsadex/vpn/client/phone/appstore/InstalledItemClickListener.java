/*
 * Forwards a tap on an installed-apps row to the fragment's AppSelectListener, if one is set, with
 * the row position and the adapter's InstalledApp, which is null for an out-of-range position.
 */
package com.garsadex.vpn.client.phone.appstore;

import android.view.View;
import android.widget.AdapterView;

import com.garsadex.vpn.client.service.appstore.InstalledApp;

class InstalledItemClickListener implements AdapterView.OnItemClickListener {

	private final InstalledFragment fragment;
	
	InstalledItemClickListener(InstalledFragment f) {
		fragment = f;
	}

	@Override
	public void onItemClick(AdapterView listView, View view, int pos, long id) {
		if (fragment.itemClickListener != null) {
			fragment.itemClickListener.onAppSelected(pos,
					(InstalledApp)fragment.adapter.getItem(pos));
		}
	}

}
