/*
 * Click handler that sets the help activity's state field to -1 and then closes that activity.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	
	final PPTPHelpActivity activity;
	
	CloseClickListener(PPTPHelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.state = -1;
		activity.finish();
	}

}
