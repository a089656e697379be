/*
 * Handler for the transfer screen that dispatches on msg.what. Code 1 passes the ESFile in msg.obj
 * to handleTransferDone and 2 passes it to handleUpdateProgress. Code 3 reloads the adapter, and
 * any other code is logged as a warning.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.utils.logger.Log;

class TransferHandler extends Handler
{
	private final EsTransferFileActivity activity;
	
	TransferHandler(EsTransferFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 1:
			// For codes 1 and 2, msg.obj must be an ESFile or null, or the cast throws
			// ClassCastException.
			activity.handleTransferDone((ESFile) msg.obj);
			break;
		case 2:
			activity.handleUpdateProgress((ESFile) msg.obj);
			break;
		case 3:
			activity.adapter.reload();
			break;
		default:
			Log.warn("EsTransferFile", "TransferHandler invalid msg what:" + msg.what);
			break;
		}
	}
}
