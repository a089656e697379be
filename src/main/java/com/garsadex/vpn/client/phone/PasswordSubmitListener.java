/*
 * On the dialog button, hides the keyboard and passes the field's text to submitToken. The text is
 * sent as typed, without trimming, and may be empty.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class PasswordSubmitListener implements DialogInterface.OnClickListener
{
    final AuthActivity activity;

    final View view;

    final EditText text;

    PasswordSubmitListener(AuthActivity activity, View view, EditText text)
    {
        this.activity = activity;
        this.view = view;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.hideKeyboard(this.view);
        String pin = text.getText().toString();
        activity.submitToken(pin);
    }
}
