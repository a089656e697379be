/*
 * Closes the activity's morePopup when the view is clicked.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

class DismissPopupListener implements View.OnClickListener {


    /**
     * the activity which extend this listener
     */
    private final EsBaseFileActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    DismissPopupListener(EsBaseFileActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(View view) {
        // The null and isShowing checks make the click do nothing when no popup exists or it is
        // already hidden.
        if(activity.morePopup != null && activity.morePopup.isShowing()) {
            activity.morePopup.dismiss();
        }
    }
}
