package com.garsadex.vpn.client.phone.setting.sec;

import com.garsadex.vpn.client.phone.PermissionItemListener;
import com.garsadex.vpn.client.phone.utils.PermissionUtils;

/**
 * Any row tap requests permissions through PermissionUtils, whatever position was tapped.
 */
class PermissionCallback implements PermissionItemListener {

	final PermissionListActivity activity;

	PermissionCallback(PermissionListActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void onItemClick(int position) {
		PermissionUtils.requestPermissions(activity);
	}

}
