/*
 * Button listener that only dismisses the dialog in which it was clicked.
 */
package com.garsadex.vpn.client.phone.utils;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dlg, int which) {
        dlg.dismiss();
    }
}
