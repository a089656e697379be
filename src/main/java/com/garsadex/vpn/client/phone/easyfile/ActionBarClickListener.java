package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

/**
 * User click rename
 */
class ActionBarClickListener implements View.OnClickListener {

    /**
     * the activity which listened
     */
    private final EsBaseFileActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    ActionBarClickListener(EsBaseFileActivity activity) {
        this.activity = activity;
    }


    /**
     * on click rename
     *
     * @param view the rename button
     */
    @Override
    public void onClick(View view) {
        activity.showRenameFileDialog();
    }
}
