/*
 * Share button handler that sets operation type 3. It confirms the transfer at once for local
 * destinations or when the network is allowed. Otherwise it shows a dialog with the selection's
 * total size.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

class ShareWifiClickListener implements View.OnClickListener
{
	private final EsShareActivity activity;

	ShareWifiClickListener(EsShareActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.operationType = 3;
		// Example: "/__local/docs" skips the network check, while "/remote" confirms only if
		// checkNetworkAllowed returns true.
		boolean isLocal = activity.destinationDir.startsWith("/__local");
		if (isLocal || activity.checkNetworkAllowed())
		{
			activity.confirmTransfer();
		}
		else
		{
			String msg = activity.getString(R.string.check_file_size, EsUtil.convertUnit(activity,
					EsUtil.getFileSize(activity.selectedFiles)));
			activity.showNoWifiDialog("check_wifi", msg);
		}
	}
}
