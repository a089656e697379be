package com.garsadex.vpn.client.phone;

import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;

/**
 * Receives the L3VPN tunnel's start results. Each one ends the waiting dialog 1; an error shows
 * the dialog that explains it.
 */
class ActivityMessageHandler extends Handler {

	final ResourceTabActivity activity;

	ActivityMessageHandler(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		Log.i("ResourceTabActivity", "vpn service message: " + msg.what);
		activity.removeDialog(1);
		switch (msg.what) {
		case SvpnServiceManager.MSG_START_FAILED:
			activity.showDialog(14);
			break;
		case SvpnServiceManager.MSG_IP_CONFIG_ERROR:
			activity.showDialog(7);
			break;
		case SvpnServiceManager.MSG_IP_KICKED:
			activity.showDialog(8);
			break;
		case SvpnServiceManager.MSG_IP_SHORTAGE:
			activity.showDialog(9);
			break;
		case SvpnServiceManager.MSG_IP_OTHER_ERROR:
			activity.showDialog(11);
			break;
		case SvpnServiceManager.MSG_SERVICE_QUIT:
			activity.showDialog(12);
			break;
		case SvpnServiceManager.MSG_DEVICE_UNSUPPORTED:
			activity.showDialog(13);
			break;
		default:
			break;
		}
	}
}
