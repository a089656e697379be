/*
 * Feeds the host list. Each item is a JSONObject whose "hostName", "host" and "defaultHost" fields
 * fill one row. Each row's settings button carries its position and a
 * RemoteRcConfItemClickListener that uses it to select the host.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;

import java.util.ArrayList;

import org.json.JSONObject;

class RemoteRcConfListAdapter extends BaseAdapter{
    final RemoteRcConfListActivity activity;
    private Context context;
    /**
     * A raw list of JSONObject entries; getView casts each element, so any other type fails there.
     */
    ArrayList items = null;

    public RemoteRcConfListAdapter(RemoteRcConfListActivity activity, Context context,
                                   ArrayList configItems) {
        this.activity = activity;
        this.context = context;
        items = configItems;
    }

    /**
     * Swaps in a new list without notifying the view, so callers must refresh the list themselves.
     */
    public void setItems(ArrayList configItems) {
        items = configItems;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int arg0) {
        return items.get(arg0);
    }

    public long getItemId(int arg0) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup arg2) {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.remote_rc_conf_list_listitem, arg2, false);
        JSONObject configItem = (JSONObject) items.get(position);
        TextView remoteNameTip = (TextView) view.findViewById(R.id.remoteNameTipTextView);
        TextView defaultRemoteTip = (TextView) view.findViewById(R.id.defaultRemoteTipTextView);
        ImageButton cfgImageButton = (ImageButton) view.findViewById(R.id.rcCfgImageButton);

        String hostName = configItem
                .optString("hostName");
        // optString and optBoolean give "" and false for missing keys, so an entry without them
        // shows empty text and no default marker.
        String ip = configItem.optString("host");
        remoteNameTip.setText(hostName);
        if (Boolean.valueOf(configItem
                .optBoolean("defaultHost"))) {
            defaultRemoteTip.setText(String.format(
                    "%s(%s)", ip, activity.getString(R.string.rdp_default_host)));
        } else {
            defaultRemoteTip.setText(ip);
        }
        // RemoteRcConfItemClickListener reads this Integer tag back to find the entry in items.
        cfgImageButton.setTag(position);
        cfgImageButton.setOnClickListener(new RemoteRcConfItemClickListener(RemoteRcConfListAdapter.this));
        return view;
    }
}
