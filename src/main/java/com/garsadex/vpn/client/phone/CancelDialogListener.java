/*
 * Treats cancelling a dialog as pressing its positive button by forwarding to the wrapped click
 * listener with the activity's dialog2 and BUTTON_POSITIVE.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

// 取消事件处理
class CancelDialogListener implements DialogInterface.OnCancelListener
{
    final DialogInterface.OnClickListener listener;
    final BindTokenActivity activity;

    CancelDialogListener(BindTokenActivity activity, DialogInterface.OnClickListener listener)
    {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // With a null listener, cancelling does nothing.
        if (null != this.listener)
        {
            this.listener.onClick(this.activity.dialog2, DialogInterface.BUTTON_POSITIVE);
        }

    }

}
