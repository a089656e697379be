/*
 * Binds the notification activity's notifyItems list into rows, reusing inflated rows through the
 * MdmNotifyViewHolder stored as each row's tag. The count is read live from the activity's list on
 * every call, so the adapter holds no copy of the data.
 */
package com.garsadex.vpn.client.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class MdmNotifyAdapter extends BaseAdapter {
    
    private LayoutInflater		inflater;
    final MdmNotificationActivity activity;
    
    public MdmNotifyAdapter(MdmNotificationActivity activity, Context context) {
    	this.activity = activity;
        inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        return activity.notifyItems.size();
    }
 
    @Override
    public Object getItem(int position) {
        // Always returns null, and getItemId always returns 0, so callers must read rows from
        // activity.notifyItems instead.
        return null;
    }
 
    @Override
    public long getItemId(int position) {
        return 0;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        MdmNotifyViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new MdmNotifyViewHolder(activity);
            convertView = inflater.inflate(R.layout.mdm_notification_item, null);
            
            viewHolder.icon = (ImageView)convertView.findViewById(R.id.notify_item_icon);
            viewHolder.message = (TextView)convertView.findViewById(R.id.notify_item_message);
            viewHolder.date = (TextView)convertView.findViewById(R.id.notify_item_date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MdmNotifyViewHolder)convertView.getTag();
        }
        
        // Every element of notifyItems must be a NotificationItem, or this cast throws.
        NotificationItem item = (NotificationItem)activity.notifyItems.get(position);
        if (item != null) {
        	// hideIcon 0 shows the item's icon. Any other value sets background resource 0, which
        	// also clears an icon left behind by a reused row.
        	if(item.hideIcon == 0) {
        		viewHolder.icon.setBackgroundResource(item.iconRes);
        	}
        	else {
        		viewHolder.icon.setBackgroundResource(0);
        	}
            viewHolder.message.setText(item.message);
            viewHolder.date.setText(item.date);
        }
        
        return convertView;
    }
}
