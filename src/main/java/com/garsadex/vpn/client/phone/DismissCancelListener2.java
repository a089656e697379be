/*
 * When the dialog is cancelled, hides the keyboard tied to the stored view and then asks the
 * activity to go back to pre-auth.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;

class DismissCancelListener2 implements DialogInterface.OnCancelListener
{
    final AuthActivity activity;

    final View view;

    DismissCancelListener2(AuthActivity activity, View view)
    {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        this.activity.hideKeyboard(this.view);
        this.activity.requestPreAuth();
    }
}
