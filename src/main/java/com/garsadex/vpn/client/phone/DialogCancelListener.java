/*
 * Turns a dialog cancel into a positive-button click on the wrapped listener, passing the
 * activity's current dialog rather than the cancelled one. With no listener, cancelling does
 * nothing.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener
{
    final AuthActivity activity;

    final DialogInterface.OnClickListener listener;

    DialogCancelListener(AuthActivity activity, DialogInterface.OnClickListener listener)
    {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (null != this.listener)
        {
            this.listener.onClick(this.activity.currentDialog, DialogInterface.BUTTON_POSITIVE);
        }
    }
}
