/*
 * Caches a row's two text views so recycled rows skip view lookups.
 */
package com.garsadex.vpn.client.phone.setting.sec;

import android.widget.TextView;

class InfoViewHolder {
	TextView nameView;
	TextView valueView;

	final InfoAdapter owner;

	InfoViewHolder(InfoAdapter adapter) {
		owner = adapter;
	}
}
