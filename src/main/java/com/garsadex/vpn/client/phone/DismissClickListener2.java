/*
 * Hides the keyboard for the stored view and then calls requestPreAuth, for every button of the
 * dialog, regardless of which.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;

class DismissClickListener2 implements DialogInterface.OnClickListener
{
    final AuthActivity activity;

    final View view;

    DismissClickListener2(AuthActivity activity, View view)
    {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.hideKeyboard(this.view);
        this.activity.requestPreAuth();
    }
}
