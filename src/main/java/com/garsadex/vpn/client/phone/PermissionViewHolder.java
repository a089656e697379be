/*
 * Views of one permission row, looked up once and kept as the row's tag by PermissionListAdapter.
 */
package com.garsadex.vpn.client.phone;

import android.widget.LinearLayout;
import android.widget.TextView;

class PermissionViewHolder {
	TextView title;
	TextView summary;
	TextView status;
	LinearLayout settingLayout;
}
