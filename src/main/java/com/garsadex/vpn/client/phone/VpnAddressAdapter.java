package com.garsadex.vpn.client.phone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The saved gateway addresses in the address-list dialog.
 */
class VpnAddressAdapter extends BaseAdapter
{
    final ConnectActivity activity;

    VpnAddressAdapter(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public int getCount()
    {
        return activity.vpnAddressList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return activity.vpnAddressList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText((String) getItem(position));
        return view;
    }
}
