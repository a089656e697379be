package com.garsadex.vpn.client.phone;

import android.view.View;

/**
 * Put on a tab that may not be opened: the click is taken and nothing happens.
 */
class NoOpClickListener implements View.OnClickListener {

	final ResourceTabActivity activity;

	NoOpClickListener(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
	}
}
