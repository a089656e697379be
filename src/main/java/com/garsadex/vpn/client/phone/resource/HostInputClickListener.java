/*
 * Click handler that reads the input field's current text and hands it, as a string, to
 * RcResourceHandler.handleInput together with the activity.
 */
package com.garsadex.vpn.client.phone.resource;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.garsadex.vpn.client.service.resource.RcResourceHandler;

class HostInputClickListener implements View.OnClickListener {
	
	final RcBaseActivity activity;
	final EditText input;
	
	HostInputClickListener(RcBaseActivity activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public void onClick(View v) {
		// Read at click time rather than at construction, so it reflects what the user has typed.
		Editable editText = input.getText();
        RcResourceHandler.handleInput(activity, editText.toString());
	}

}
