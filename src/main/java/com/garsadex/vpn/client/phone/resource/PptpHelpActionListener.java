/*
 * Click handler that delegates to the given PptpResource, which shows its PPTP help for the help
 * activity; all the work happens in showPptpHelp.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

import com.garsadex.vpn.client.service.resource.PptpResource;

class PptpHelpActionListener implements View.OnClickListener {
	
	
	final PPTPHelpActivity activity;
	final PptpResource pptpHelper;
	
	PptpHelpActionListener(PPTPHelpActivity activity, PptpResource pptpHelper) {
		this.activity = activity;
		this.pptpHelper = pptpHelper;
	}

	@Override
	public void onClick(View v) {
		pptpHelper.showPptpHelp(this.activity);
	}

}
