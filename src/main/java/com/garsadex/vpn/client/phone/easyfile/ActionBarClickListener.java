package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

/**
 * User click back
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
     * on click back
     *
     * @param view the back
     */
    @Override
    public void onClick(View view) {
        // Back handling lives entirely in onBackAction, as in FileOperationClickListener.
        activity.onBackAction();
    }
}
