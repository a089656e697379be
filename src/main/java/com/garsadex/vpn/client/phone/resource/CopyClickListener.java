/*
 * Click handler that copies a fixed string, given at construction, to the system clipboard and
 * confirms with a short toast.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;

class CopyClickListener implements View.OnClickListener {
	
	final PPTPHelpActivity activity;
	final String text;
	CopyClickListener(PPTPHelpActivity activity, String text) {
		this.activity = activity;
		this.text = text;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View view) {				
		// Uses the older android.text ClipboardManager, which holds plain text only, so its
		// deprecation warning is suppressed above.
		ClipboardManager clip = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(this.text);
		Toast.makeText(activity, R.string.pptp_copy_success, Toast.LENGTH_SHORT).show();
	}

}
