/*
 * Maps a click on list item which to the file and display name at the same index and passes both
 * to useCertFile, so files and names must be parallel arrays.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

import java.io.File;

class CertChoiceListener implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final File[] files;
	final String[] names;

	CertChoiceListener(AuthActivity activity, File[] files, String[] names) {
		this.activity = activity;
		this.files = files;
		this.names = names;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.useCertFile(this.files[which], this.names[which]);
	}
}
