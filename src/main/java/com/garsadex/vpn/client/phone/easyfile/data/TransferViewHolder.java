/*
 * Caches a transfer row's views, including the section header layout and title that getView shows
 * or hides per row.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

class TransferViewHolder
{
	TextView nameView;
	TextView progressText;
	ProgressBar progressBar;
	ImageView icon;
	ImageView statusIcon;
	ImageView arrow;
	View titleLayout;
	TextView titleView;
}
