package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

/**
 * Listener that opens the new folder dialog
 */
class ClickActionListener implements View.OnClickListener {


    /**
     * the activity which listens
     */
    private final EsUpLoadActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    ClickActionListener(EsUpLoadActivity activity) {
        this.activity = activity;
    }


    /**
     * on click new folder
     *
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        // The click only opens the dialog, and no folder is created here.
        activity.showNewFolderDialog();
    }
}
