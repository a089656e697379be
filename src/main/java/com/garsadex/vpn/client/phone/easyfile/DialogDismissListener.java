package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener{


    /**
     * the activity which extend this listener
     */
    private final EsBaseFileActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    DialogDismissListener(EsBaseFileActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // executeOperation is called with true before the dialog is dismissed.
        activity.executeOperation(true);
        dialog.dismiss();
    }
}
