package com.garsadex.vpn.client.phone.setting.sec;

import com.garsadex.vpn.client.phone.PermissionItemListener;
import com.garsadex.vpn.client.phone.utils.PermissionUtil;

/**
 * Any row tap requests permissions through PermissionUtil, whatever position was tapped.
 */
class PermissionCallback implements PermissionItemListener {

	final PermissionListActivity activity;

	PermissionCallback(PermissionListActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void onItemClick(int position) {
		PermissionUtil.requestPermissions(activity);
	}

}
