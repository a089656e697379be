/*
 * Click handler that cancels the transfer task shown by EsDownLoadActivity and then closes that
 * screen.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.TransferFM;

class CancelDownloadListener implements View.OnClickListener {

	final EsDownLoadActivity activity;

	CancelDownloadListener(EsDownLoadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Builds a fresh ESFile from the activity's path, destination, name, icon and size, so
		// cancelTask gets the same identifying fields the activity holds.
		ESFile esFile = new ESFile();
		esFile.setPath(this.activity.filePath);
		esFile.getEsTransferTask().setDstAbsolutePath(this.activity.dstPath);
		esFile.setName(this.activity.fileName);
		esFile.setImageName(this.activity.iconName);
		esFile.setSize(this.activity.fileSize);
		TransferFM.getInstance().initContext(this.activity).cancelTask(esFile, true, null);

		// The activity finishes only after cancelTask has returned.
		this.activity.finish();
	}
}
