package com.garsadex.vpn.client.phone.easyfile;

import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.utils.logger.Log;

class TransferMessageHandler extends Handler {

	final EsDownLoadActivity activity;

	TransferMessageHandler(EsDownLoadActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {

		// what 2 carries an ESFile in obj for onTaskUpdate. what 1 is accepted silently. Anything
		// else is logged as a warning.
		switch (msg.what) {
		case 2:
			ESFile file = (ESFile) msg.obj;

			activity.onTaskUpdate(file);
			break;
		case 1:
			// nothing to do for this message
			break;
		default:
			Log.warn("efs", "TransferHandler invalid msg what:" + msg.what);
			break;
		}
	}
}
