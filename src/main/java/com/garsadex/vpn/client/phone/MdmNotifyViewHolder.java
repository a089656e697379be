/*
 * Holds one notification row's icon, message and date views, looked up once at inflate time and
 * kept as the row's tag for reuse.
 */
package com.garsadex.vpn.client.phone;

import android.widget.ImageView;
import android.widget.TextView;

final class MdmNotifyViewHolder { 
    public ImageView icon;
    public TextView message;
    public TextView date ;
    final MdmNotificationActivity activity;
    
    MdmNotifyViewHolder(MdmNotificationActivity activity) {
    	this.activity = activity;
    }
}
