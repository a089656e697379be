/*
 * Backs a ListView with a list of label/value pairs, drawing each pair into the two text views of
 * one inflated row. The adapter keeps the caller's list reference, so the caller changes rows by
 * editing that list and then calling notifyDataSetChanged. Recycled rows carry an InfoViewHolder
 * in their tag, so findViewById runs only when a row is first inflated.
 */
package com.garsadex.vpn.client.phone.setting.sec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;

import java.util.List;

class InfoAdapter extends BaseAdapter {
	private Context context;
	private List<InfoItem> items;
	
	InfoAdapter(Context ctx, List<InfoItem> items) {
		this.context = ctx;
		this.items = items;
	}
	
	public InfoItem getItemAt(int position) {
		return (InfoItem) items.get(position);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Every row reports itself disabled, so the list ignores taps on it and draws no selection for
	 * it.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getCount() {
		return items.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		InfoViewHolder holder;
		if(null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.service_state_list, parent, false);
			holder = new InfoViewHolder(this);
			holder.nameView = (TextView) convertView.findViewById(R.id.service_stateNameTV);
			holder.valueView = (TextView) convertView.findViewById(R.id.service_stateValueTV);
			convertView.setTag(holder);
		} else {
			holder = (InfoViewHolder)convertView.getTag();
		}
		
		InfoItem item = items.get(position);
		holder.nameView.setText(item.label);
		holder.valueView.setText(item.value);
		return convertView;
	}
}
