/*
 * Dialog button handler with an empty body, so the button's only effect is the dialog's own
 * default handling.
 */
package com.garsadex.vpn.client.phone.appstore;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {

	final AppStoreActivity activity;
	
	DialogDismissListener(AppStoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		//do nothing
	}

}
