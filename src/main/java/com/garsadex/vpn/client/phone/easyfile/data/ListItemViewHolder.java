/*
 * Plain holder for one list row's child views, with no behavior of its own.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

//View holder
class ListItemViewHolder {
    ImageView icon;
    TextView name;
    TextView detail;
    CheckBox checkBox;
    ImageView arrow;
}
