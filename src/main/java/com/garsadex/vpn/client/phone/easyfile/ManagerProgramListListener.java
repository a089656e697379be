/*
 * Click handler that opens ProgramListActivity with an explicit intent. It does the same as
 * OpenProgramListListener but is bound to EsFileManagerActivity.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.Intent;
import android.view.View;

import com.garsadex.vpn.client.phone.resource.ProgramListActivity;

class ManagerProgramListListener implements View.OnClickListener {

	final EsFileManagerActivity activity;

	ManagerProgramListListener(EsFileManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent appprogramItent = new Intent(this.activity, ProgramListActivity.class);
		this.activity.startActivity(appprogramItent);
	}
}
