/*
 * Click handler that starts an upload (operationType 4) from the personal screen. It copies the
 * adapter's selection into selectedFiles and saves the current directory as savedPath. It stops
 * with a toast when the files are too large or capacity is short. Totals of 2 MiB or more also
 * need checkNetworkAllowed; otherwise showNoWifiDialog gets the formatted size.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

class UploadStartListener implements View.OnClickListener {

	final EsPersonalFileActivity activity;

	UploadStartListener(EsPersonalFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.operationType = 4;
		// Clearing first keeps files from an earlier operation out of this upload.
		activity.selectedFiles.clear();
		activity.selectedFiles.addAll(activity.fileListAdapter.getSelectedFiles());
		activity.savedPath = activity.fileManager.getCurrentAbsoluteDir();
		if (EsUtil.isFileSizeLarge(activity.selectedFiles)) {
			Toast.makeText(activity, R.string.upload_size, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!EsUtil.capacityEnough(activity, activity.fileListAdapter.getSelectedFiles())) {
			Toast.makeText(activity, R.string.capacity_enough, Toast.LENGTH_SHORT).show();
			return;
		}
		// 2 * 1024 * 1024 is 2097152 bytes; a total of exactly that size also goes through the
		// network check.
		if (EsUtil.getFileSize(activity.selectedFiles) >= (2 * 1024 * 1024)) {
			if (!activity.checkNetworkAllowed()) {
				String size = activity.getString(R.string.check_file_size, EsUtil.convertUnit(activity, EsUtil.getFileSize(activity.selectedFiles)));
				activity.showNoWifiDialog("check_wifi", size);
				return;
			}
		}
		// A failed availability check shows the capacity dialog instead of starting the transfer.
		if (!EsUtil.isAvailable(activity)) {
			this.activity.showCapacityDialog();
		} else {
			activity.confirmTransfer();
		}
	}
}
