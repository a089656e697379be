/*
 * Forwards media broadcasts to the file activity it was built with. It calls
 * showRejectSdcardDialog only for ACTION_MEDIA_EJECT and ignores every other action.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the file screen when the SD card is ejected.
 */
class MediaMountReceiver extends BroadcastReceiver {

	final EsBaseFileActivity activity;

	MediaMountReceiver(EsBaseFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
			activity.showRejectSdcardDialog();
		}
	}
}
