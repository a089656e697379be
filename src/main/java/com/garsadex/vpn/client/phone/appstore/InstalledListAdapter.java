/*
 * Shows the fragment's installed apps as labelled icons, reading the fragment's items list
 * directly so the adapter always reflects the list the fragment currently holds.
 */
package com.garsadex.vpn.client.phone.appstore;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.appstore.AppManager;
import com.garsadex.vpn.client.service.appstore.InstalledApp;

class InstalledListAdapter extends BaseAdapter {

	private final InstalledFragment fragment;
	private Context context = null;
	private Drawable defaultIcon = null;

	public InstalledListAdapter(InstalledFragment f, Context ctx) {
		fragment = f;
		context = ctx;
		defaultIcon = ctx.getResources().getDrawable(R.drawable.default_app_icon);
	}

	@Override
	public int getCount() {
		return fragment.items.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= fragment.items.size()) {
			return null;
		} else {
			return fragment.items.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout's root is the TextView itself, so a recycled row is reused as the label.
		TextView label = (TextView)convertView;
		
		InstalledApp app = fragment.items.get(position);
		// Icons are loaded once and cached on the InstalledApp; any loading failure falls back to
		// the shared default icon.
		if (app.icon == null) {
			try {
                app.icon = AppManager.loadIcon(context, app.packageName, defaultIcon);
            }
            catch (Exception e) {
                app.icon = defaultIcon;
            }
		}

		int iconSize = 
				context.getResources().getDimensionPixelSize(R.dimen.installed_item_icon_size);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to the
        // dimension size before use.
        app.icon.setBounds(0, 0, iconSize, iconSize);
		if (label == null) {
			label = (TextView) LayoutInflater
					.from(context).inflate(R.layout.installed_item, parent, false);
		}
		
		label.setCompoundDrawables(null, app.icon, null, null);
		label.setText(app.label);
		
		return label;
	}

}
