/*
 * Adapts a list of PermissionItem into two row kinds: separators, and permission rows with a
 * title, a summary and a status label. getView inflates a layout that matches the item's view type
 * only when it is given no recycled row, and relies on the list recycling rows per type. It then
 * binds the data for permission rows and sends setting-area clicks to the listener passed to
 * setItemClickListener.
 */
package com.garsadex.vpn.client.phone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class PermissionListAdapter extends BaseAdapter {

	private List<PermissionItem> items;
	/**
	 * Package-visible so PermissionItemClickListener can read it at click time; while it is null,
	 * clicks are dropped.
	 */
	PermissionItemListener listener;
	
	public PermissionListAdapter(List<PermissionItem> items) {
		this.items = items;
	}

	public PermissionItem getItemAt(int position) {
		// A null list gives null, but an out-of-range position still throws.
		return items == null ? null : items.get(position);
	}

	public void setItemClickListener(PermissionItemListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// The two view types are 0 and 1; any viewType outside that range breaks the list's
		// recycling by type.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Unlike getCount and getItemAt, this assumes items is not null.
		return items.get(position).viewType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final PermissionItem item = items.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// view type 1 is a separator row, 0 a permission row
			if (item.viewType == 1) {
				// Separator rows get no holder and no tag, so the binding below skips them.
				convertView = inflater.inflate(R.layout.preference_separator,
						null);
			} else {
				convertView = inflater.inflate(R.layout.item_permission, null);

				PermissionViewHolder holder = new PermissionViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.summary = (TextView) convertView
						.findViewById(R.id.tv_summary);
				holder.status = (TextView) convertView
						.findViewById(R.id.tv_status);
				holder.settingLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_setting);
				// The click handler reads the position back from this tag. The listener is set
				// only when the row is first inflated; the tag is refreshed on every bind.
				holder.settingLayout.setTag(position);
				View.OnClickListener onClickListener = new PermissionItemClickListener(this, position);
				holder.settingLayout.setOnClickListener(onClickListener);

				convertView.setTag(holder);
			}
		}

		// The list recycles rows by type, so a type-0 row here always carries a
		// PermissionViewHolder tag.
		if (item.viewType == 0) {
			PermissionViewHolder holder = (PermissionViewHolder) convertView.getTag();
			holder.settingLayout.setTag(position);
			holder.title.setText(item.title);
			holder.summary.setText(item.summary);
			// A disabled item shows the prompt-to-enable label in ui_blue; an enabled item shows
			// the enabled label in ui_gray.
			if (!item.enabled) {
				holder.status.setText("去开启");
				holder.status.setTextColor(convertView.getResources().getColor(R.color.ui_blue));
			} else if (item.enabled) {
				holder.status.setText("已开启");
				holder.status.setTextColor(convertView.getResources().getColor(R.color.ui_gray));
			}
		}
		
		return convertView;
	}
}
