/*
 * Upload button handler for the public-file screen. It sets operation type 4 and copies the
 * adapter's selection and current directory into the activity. It then checks in order: file size,
 * capacity, network for totals of 2 MB or more, and availability. The first failing check shows a
 * toast or dialog; if all pass, the transfer is confirmed.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

class PublicUploadClickListener implements View.OnClickListener
{
	private final EsPublicFileActivity activity;
	
	PublicUploadClickListener(EsPublicFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.operationType = 4;
		// Clearing before addAll replaces any selection left from an earlier click instead of
		// appending to it.
		activity.selectedFiles.clear();
		activity.selectedFiles.addAll(activity.fileListAdapter.getSelectedFiles());
		// savedPath is recorded before any check, so it is set even when the upload is refused.
		activity.savedPath = activity.fileManager.getCurrentAbsoluteDir();
		if(EsUtil.isFileSizeLarge(activity.selectedFiles))
		{
			Toast.makeText(activity, R.string.upload_size, Toast.LENGTH_SHORT).show();
		}
		else if(!EsUtil.capacityEnough(activity, activity.fileListAdapter.getSelectedFiles()))
		{
			// capacityEnough is given the adapter's list directly, not the selectedFiles copy.
			Toast.makeText(activity, R.string.capacity_enough, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// 2097152 bytes = 2 MB
			if(EsUtil.getFileSize(activity.selectedFiles) >= 2097152L && !activity.checkNetworkAllowed())
			{
				// Example: a 3 MB selection with network not allowed reaches here, and convertUnit
				// formats that total for the check_file_size message.
				String msg = activity.getString(R.string.check_file_size, 
					EsUtil.convertUnit(activity, EsUtil.getFileSize(activity.selectedFiles)));
				activity.showNoWifiDialog("check_wifi", msg);
			}
			else if(!EsUtil.isAvailable(activity))
			{
				activity.showCapacityDialog();
			}
			else
			{
				// Reached only when every earlier check passed.
				activity.confirmTransfer();
			}
		}
	}
}
