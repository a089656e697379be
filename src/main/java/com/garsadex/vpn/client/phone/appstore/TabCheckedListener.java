/*
 * Switches the app store between its installed and all-apps tabs when the radio selection changes;
 * choosing all apps also clears every compound drawable on the button given at construction. Other
 * ids are ignored.
 */
package com.garsadex.vpn.client.phone.appstore;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garsadex.vpn.client.phone.R;

class TabCheckedListener implements RadioGroup.OnCheckedChangeListener {

    final RadioButton button;
	final AppStoreActivity activity;

	TabCheckedListener(AppStoreActivity activity, RadioButton btn) {
		this.activity = activity;
		button = btn;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (R.id.rb_installed == checkedId) {
			activity.showInstalledTab();
		} else if (R.id.rb_all == checkedId) {
			button.setCompoundDrawables(null, null, null, null);
			activity.showAllAppsTab();
		}
	}
}
