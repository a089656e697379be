/*
 * Feeds an AdapterView from a list of PreferenceItem, choosing among five row layouts by each
 * item's type. getView inflates a fresh row when none is recycled or when ClientService reports
 * restricted mode, adds a checkbox or dropdown to the widget frame as needed, then binds title,
 * summary and checked state, greying out items 8 and 9 when restricted.
 */
package com.garsadex.vpn.client.phone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.vpn.client.service.config.ClientService;

import java.util.Iterator;
import java.util.List;

public class PreferenceAdapter extends BaseAdapter {
    /**
     * These codes double as view types, so they must stay in the range 0 to getViewTypeCount()
     * minus 1, that is 0 to 4.
     */
    public static final byte ITEM_TYPE_NORMAL = 0;
    public static final byte ITEM_TYPE_CHECKBOX = 1;
    public static final byte ITEM_TYPE_DROP_LEFT = 2;
    public static final byte ITEM_TYPE_DROP_RIGHT = 3;
    public static final byte ITEM_TYPE_SEPARATOR = 4;

    /**
     * Null when the no-argument constructor is used; getCount and getItemAt then treat the adapter
     * as empty.
     */
    private List items;

    public PreferenceAdapter() {
    }

    public PreferenceAdapter(List items2) {
        items = items2;
    }

    /**
     * Linear scan returning the first item with a matching id, or null if none matches; the list
     * must be non-null here.
     */
    public PreferenceItem findItemById(int id) {
        Iterator it = items.iterator();
        while (it.hasNext()) {
            PreferenceItem item = (PreferenceItem) it.next();
            if (item.id == id) return item;
        }

        return null;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public PreferenceItem getItemAt(int position) {
        if (items == null) {
            return null;
        }

        return (PreferenceItem) items.get(position);
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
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
    public int getItemViewType(int position) {
        if (items == null) {
            return ITEM_TYPE_NORMAL;
        } else {
            PreferenceItem item = (PreferenceItem) items.get(position);
            return item.type;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PreferenceItem item = (PreferenceItem) items.get(position);

        // In restricted mode a new row is always inflated, so the disabled colours set below
        // cannot carry over to a recycled row.
        if (convertView == null || ClientService.getInstance().isRestricted()) {
            // 创建新实例
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Separators use their own layout with no widget frame; a recycled convertView can be
            // reused as is because getItemViewType makes it match this item's type.
            if (item.type == ITEM_TYPE_SEPARATOR) {
                convertView = inflater.inflate(R.layout.preference_separator, null);
            } else {
                convertView = inflater.inflate(R.layout.preference, null);

                LinearLayout layout = (LinearLayout) convertView.findViewById(android.R.id.widget_frame);

                switch (item.type) {
                    case ITEM_TYPE_CHECKBOX:
                        layout.addView(inflater.inflate(R.layout.preference_checkbox, null));
                        break;
                    case ITEM_TYPE_DROP_LEFT:
                    case ITEM_TYPE_DROP_RIGHT:
                        layout.addView(inflater.inflate(R.layout.preference_dropdown, null));
                        break;
                }
            }
        }

        // 设置数据
        TextView title = (TextView) convertView.findViewById(android.R.id.title);
        title.setText(item.title);

        // In restricted mode, rows with id 8 or 9 get the disable background and font colours;
        // other rows keep the layout defaults.
        if (ClientService.getInstance().isRestricted() && (item.id==8||item.id==9)){
        	convertView.setBackgroundColor(convertView.getResources().getColor(R.color.ui_disable_background));
        	title.setTextColor(convertView.getResources().getColor(R.color.ui_disable_font));
        }

        if (item.type != ITEM_TYPE_SEPARATOR) {
            TextView summary = (TextView) convertView.findViewById(android.R.id.summary);
            // A null summary hides the summary view; VISIBLE is set explicitly otherwise because a
            // recycled row may have had it hidden.
            if (item.summary == null) {
                summary.setVisibility(View.GONE);
            } else {
                summary.setVisibility(View.VISIBLE);
                summary.setText(item.summary);
            }

            if (item.type == ITEM_TYPE_CHECKBOX) {
                LinearLayout checkboxFrame = (LinearLayout) convertView.findViewById(android.R.id.widget_frame);
                // Relies on the checkbox being the first child of the widget frame, as added when
                // the row was inflated.
                CheckBox checkbox = (CheckBox) checkboxFrame.getChildAt(0);

                checkbox.setChecked(item.checked);
            }
        }

        return convertView;
    }
}
