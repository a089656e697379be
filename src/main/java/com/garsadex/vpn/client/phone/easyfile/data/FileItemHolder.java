/*
 * Field holder for one file row: name and detail text, a checkbox, and three image views.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class FileItemHolder
{
	TextView nameView;
	TextView detailView;
	CheckBox checkBox;
	ImageView indicator;
	ImageView icon;
	ImageView arrowView;
}
