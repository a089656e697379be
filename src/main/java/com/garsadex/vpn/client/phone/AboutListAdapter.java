/*
 * Supplies the rows of an about-screen list whose entries are AboutItemHolder objects kept in an
 * untyped ArrayList. getView inflates a row or reuses one through the AboutViewHolder stored as
 * its tag, then binds the item's icon and title. In restricted mode it greys out rows whose title
 * is one of three fixed string resources. On each bind it gives the row's badge view to the item
 * and asks the activity to draw the item's badge count into it.
 */
package com.garsadex.vpn.client.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.config.ClientService;

import java.util.ArrayList;

class AboutListAdapter extends BaseAdapter {

    /**
     * Raw list: every element must be an AboutItemHolder, because getItemAt and getView cast each
     * one and throw ClassCastException on anything else.
     */
    private ArrayList items;
    private LayoutInflater inflater;
    final AboutActivity activity;
    
    AboutListAdapter(AboutActivity activity, Context context, ArrayList items) {
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }
    
    public AboutItemHolder getItemAt(int position) { 
        return (AboutItemHolder)items.get(position); 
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
    	
        AboutViewHolder viewHolder;
        // In restricted mode each call inflates a fresh row, so the disabled colours set below
        // start from a new view instead of a reused one; otherwise a recycled row is reused
        // through its tag.
        if (convertView == null || ClientService.getInstance().isRestricted()) {
            viewHolder = new AboutViewHolder(activity);
            convertView = inflater.inflate(R.layout.about_list_item, null);
            
            viewHolder.icon = (ImageView)convertView.findViewById(R.id.about_item_icon);
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.about_nameTV);
            viewHolder.badgeView = (TextView)convertView.findViewById(R.id.tv_about_item_unread_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AboutViewHolder)convertView.getTag();
        }
        
        AboutItemHolder item = (AboutItemHolder)items.get(position);
        if (item != null) {
        	// The item keeps the badge view of the row it was last bound to; after reuse, that
        	// view may already be showing a different item.
        	item.textView = viewHolder.badgeView;
            
            viewHolder.icon.setBackgroundResource(item.iconRes);
            viewHolder.titleView.setText(item.titleRes);
            if (ClientService.getInstance().isRestricted()) {
            	if ((item.titleRes == R.string.mdm_notification) || (item.titleRes == R.string.mdm_device_policy) || (item.titleRes == R.string.rcnav_status)) {
            		convertView.setBackgroundColor(activity.getResources().getColor(R.color.ui_disable_background));
            		viewHolder.titleView.setTextColor(activity.getResources().getColor(R.color.ui_disable_font));
            	}
            }
            
            // item.badgeCount is the badge count shown in the badge view.
            int messageCount = item.badgeCount;
            activity.setBadgeCount(item.textView, messageCount);
        }
        
        return convertView;
    }
}
