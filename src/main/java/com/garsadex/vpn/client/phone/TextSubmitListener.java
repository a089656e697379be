/*
 * Hides the keyboard and passes the field text to submitChallenge on any button, untrimmed, so
 * unlike TextInputClickListener, surrounding spaces reach the activity.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class TextSubmitListener implements DialogInterface.OnClickListener
{
    final AuthActivity activity;

    final View view;

    final EditText text;

    TextSubmitListener(AuthActivity activity, View view, EditText text)
    {
        this.activity = activity;
        this.view = view;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.hideKeyboard(this.view);
        String code = text.getText().toString();
        this.activity.submitChallenge(code);
    }
}
