/*
 * Result listener that reloads the manager activity's folders only when transfer_type is 2; a
 * missing extra reads as -1 and is ignored.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.Intent;

import com.garsadex.vpn.client.phone.easyfile.data.ResultListener;

class TransferTypeReceiver implements ResultListener {

	final EsFileManagerActivity activity;

	TransferTypeReceiver(EsFileManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Intent intent) {
		int mType = intent.getIntExtra("transfer_type", -1);
		if (mType == 2) {
			this.activity.loadFolders();
		}
	}

}
