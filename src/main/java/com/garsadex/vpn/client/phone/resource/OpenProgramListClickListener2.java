/*
 * On click, opens ProgramListActivity from the favorites screen; the favorites activity stays
 * underneath, since it is not finished.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Intent;
import android.view.View;

/**
 * 点击 启动项列表按钮
 * 
 */
class OpenProgramListClickListener2 implements View.OnClickListener {

    final FavoriteActivity activity;

    OpenProgramListClickListener2(FavoriteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, ProgramListActivity.class);
        activity.startActivity(intent);
    }
}
