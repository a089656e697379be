/*
 * On click, shows the L2TP help from the given pptp resource helper, passing the help activity as
 * its context.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

import com.garsadex.vpn.client.service.resource.PptpResource;

class HelpConnectClickListener implements View.OnClickListener {

    final L2TPHelpActivity activity;
    final PptpResource helper;
    
    HelpConnectClickListener(L2TPHelpActivity activity, PptpResource helper) {
        this.activity = activity;
        this.helper = helper;
    }

    @Override
    public void onClick(View v){
        helper.showL2tpHelp(activity);
    }
}
