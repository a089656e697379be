/*
 * Caches one folder row's icon, title and count button for reuse.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class FolderViewHolder
{
	ImageView iconView;
	TextView titleView;
	Button countButton;
}
