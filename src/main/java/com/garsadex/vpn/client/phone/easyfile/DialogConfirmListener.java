package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class DialogConfirmListener implements DialogInterface.OnClickListener{


    /**
     * the activity which extend this listener
     */
    private final EsBaseFileActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    DialogConfirmListener(EsBaseFileActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passes true to setDialogShowing, the same value DialogCancelListener passes.
        activity.setDialogShowing(dialog, true);
    }
}
