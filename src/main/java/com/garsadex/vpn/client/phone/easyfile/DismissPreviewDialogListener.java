/*
 * Closes the preview activity's scalePopup when the view is clicked.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

class DismissPreviewDialogListener implements View.OnClickListener {


    /**
     * the activity which extend this listener
     */
    private final EIMPreviewActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    DismissPreviewDialogListener(EIMPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // If the popup was never created or is already hidden, the click does nothing.
        if(activity.scalePopup != null && activity.scalePopup.isShowing()) {
            activity.scalePopup.dismiss();
        }
    }
}
