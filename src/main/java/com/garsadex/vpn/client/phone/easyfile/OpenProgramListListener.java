/*
 * Click handler that starts ProgramListActivity from any EsBaseFileActivity through an explicit
 * intent.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.Intent;
import android.view.View;

import com.garsadex.vpn.client.phone.resource.ProgramListActivity;

class OpenProgramListListener implements View.OnClickListener {

	final EsBaseFileActivity activity;

	OpenProgramListListener(EsBaseFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent appprogramItent = new Intent(activity, ProgramListActivity.class);
		activity.startActivity(appprogramItent);
	}
}
