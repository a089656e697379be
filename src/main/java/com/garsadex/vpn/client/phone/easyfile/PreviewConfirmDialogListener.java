/*
 * Closes the preview when a button of the dialog it is attached to is pressed. Neither the dialog
 * nor the which index is read, so every such button ends the preview.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class PreviewConfirmDialogListener implements DialogInterface.OnClickListener{


    /**
     * the preview activity
     */
    private final EIMPreviewActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    PreviewConfirmDialogListener(EIMPreviewActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.closePreview();
    }
}
