/*
 * Adapts SsoItem entries to list rows that show the remote name and account. In batch mode each
 * row shows a checkbox bound to its item's selected flag and hides the dropdown; outside batch
 * mode it is the reverse.
 */
package com.garsadex.vpn.client.phone.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.config.SsoItem;

import java.util.ArrayList;

class SsoListAdapter extends BaseAdapter {
    
    final SsoSettingListActivity activity;
    
    /**
     * Elements must be SsoItem, because getView casts each one.
     */
    private ArrayList items = null;
    
    @SuppressWarnings("unchecked")
    public SsoListAdapter(SsoSettingListActivity activity,
            ArrayList items) {
        this.activity = activity;
        this.items = items;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        SsoItem oneSession = (SsoItem) items.get(position);
        // Rows are reused, and a recycled view keeps its old listener and check state, which the
        // steps below reset.
        if (v == null) {
            v = LayoutInflater.from(activity).inflate(R.layout.sso_listitem, null);
        }
        TextView rcItemName = ((TextView)v.findViewById(R.id.ssoItemRcNameTv));
        rcItemName.setText(oneSession.rcName);
        ((TextView)v.findViewById(R.id.ssoAccountTv)).setText(oneSession.account);
        CheckBox selectBox = ((CheckBox)v.findViewById(R.id.ssoCheckBox));
        // Clearing the listener first matters. On a recycled row, setChecked would otherwise fire
        // the old listener and write this item's state into the previous item's selected flag.
        selectBox.setOnCheckedChangeListener(null);
        selectBox.setChecked(oneSession.selected);
        selectBox.setVisibility(activity.batchMode ? View.VISIBLE : View.GONE);
        selectBox.setOnCheckedChangeListener(new SsoCheckChangeListener(this, oneSession));
        //批量模式下隐藏下拉部分
        v.findViewById(R.id.ssoDropdown).setVisibility(activity.batchMode ? View.GONE : View.VISIBLE);
        return v;
    }
}
