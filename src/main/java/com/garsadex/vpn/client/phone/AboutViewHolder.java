/*
 * Bundles a title view, a badge view and an icon view with their owning AboutActivity; the views
 * stay null until assigned.
 */
package com.garsadex.vpn.client.phone;

import android.widget.ImageView;
import android.widget.TextView;

final class AboutViewHolder {
	final AboutActivity activity;

	AboutViewHolder(AboutActivity activity) {
		this.activity = activity;
	}

	public TextView titleView;
	public TextView badgeView;
	public ImageView icon;
}
