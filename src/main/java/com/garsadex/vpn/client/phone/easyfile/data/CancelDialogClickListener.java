/*
 * Dialog click handler for a cancel choice; its onClick is empty, so choosing it runs no action.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener {
    final EsToolView toolView;

    CancelDialogClickListener(EsToolView view) {
        toolView = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //canceled
    }
}
