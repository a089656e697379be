/*
 * Handles the settings button of one host row. The position stored as the button's tag picks that
 * row's JSONObject as selectedHost, then dialog 1 opens.
 */
package com.garsadex.vpn.client.phone.setting;

import android.view.View;

import org.json.JSONObject;

class RemoteRcConfItemClickListener implements View.OnClickListener{
    final RemoteRcConfListAdapter adapter;

    RemoteRcConfItemClickListener(RemoteRcConfListAdapter ad) {
        adapter = ad;
    }

    @Override
    public void onClick(View v) {
        adapter.activity.selectedHost = (JSONObject) adapter.items.get((Integer) v.getTag());
        adapter.activity.showDialog(1);
    }
    
}
