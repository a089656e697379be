package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.content.Intent;

import com.garsadex.vpn.client.phone.resource.SessionsMListActivity;

/**
 * The session limit was reached: opens the session manager, where sessions can be closed.
 */
class OpenSessionsListListener implements DialogInterface.OnClickListener {

	final ResourceTabActivity activity;

	OpenSessionsListListener(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(activity, SessionsMListActivity.class));
	}
}
