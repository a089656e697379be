package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener{


    /**
     * the activity which extend this listener
     */
    private final EsBaseFileActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    DialogCancelListener(EsBaseFileActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passes true to setDialogShowing exactly as DialogConfirmListener does, so both buttons
        // set the same flag.
        activity.setDialogShowing(dialog, true);
    }
}
