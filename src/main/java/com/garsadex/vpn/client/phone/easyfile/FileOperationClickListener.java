package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

/**
 * User click back
 */
class FileOperationClickListener implements View.OnClickListener {

    /**
     * the activity which listened
     */
    private final EsUpLoadActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    FileOperationClickListener(EsUpLoadActivity activity) {
        this.activity = activity;
    }


    /**
     * on click back
     *
     * @param view the back
     */
    @Override
    public void onClick(View view) {
        // Back clicks are forwarded as they are, so onBackAction alone decides what going back
        // does.
        activity.onBackAction();
    }
}
