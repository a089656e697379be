/*
 * Focus listener that puts the activity in mode 1 when the field gains focus; losing focus does
 * nothing.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

class FocusSearchListener implements View.OnFocusChangeListener {

	final EsBaseFileActivity activity;

	FocusSearchListener(EsBaseFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			activity.switchMode(1);
		}
	}
}
