/*
 * Click handler that starts ProgramListActivity from the group activity, building a fresh intent
 * on every click, so repeated clicks launch it again.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Intent;
import android.view.View;

class OpenProgramListClickListener implements View.OnClickListener {
	
	final RcGrpActivity activity;
	
	OpenProgramListClickListener(RcGrpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
        Intent intent = new Intent(activity, ProgramListActivity.class);
        activity.startActivity(intent);
	}

}
