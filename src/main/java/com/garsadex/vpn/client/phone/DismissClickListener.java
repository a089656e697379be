/*
 * On any button click, hides the keyboard for the stored view and sends the activity back to
 * pre-auth; which button was pressed is ignored.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;

class DismissClickListener implements DialogInterface.OnClickListener
{
    final AuthActivity activity;

    final View view;

    DismissClickListener(AuthActivity activity, View view)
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
