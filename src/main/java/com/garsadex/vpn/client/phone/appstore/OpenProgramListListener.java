/*
 * Click handler that opens ProgramListActivity from the app store activity with a plain explicit
 * intent and no extras.
 */
package com.garsadex.vpn.client.phone.appstore;

import android.content.Intent;
import android.view.View;

import com.garsadex.vpn.client.phone.resource.ProgramListActivity;

class OpenProgramListListener implements View.OnClickListener {

	final AppStoreActivity activity;

	OpenProgramListListener(AppStoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, ProgramListActivity.class);
		activity.startActivity(intent);
	}

}
