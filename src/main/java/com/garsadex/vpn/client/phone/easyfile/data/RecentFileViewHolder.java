/*
 * Caches a recent-file row's icon, name, arrow and detail views.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.widget.ImageView;
import android.widget.TextView;

class RecentFileViewHolder
{
	ImageView icon;
	TextView nameView;
	ImageView arrow;
	TextView detailView;
}
