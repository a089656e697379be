/*
 * On the dialog button, hides the keyboard and submits the field text to submitDkeyPin after
 * trimming, so leading and trailing spaces are dropped: " 1234 " is sent as "1234", and an
 * all-space entry is sent as an empty string.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.garsadex.vpn.client.service.utils.logger.Log;

class TextInputClickListener implements DialogInterface.OnClickListener
{
    final AuthActivity activity;

    final View view;

    final EditText text;

    TextInputClickListener(AuthActivity activity, View view, EditText text)
    {
        this.activity = activity;
        this.view = view;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Log.d("Coverage", "");

        this.activity.hideKeyboard(this.view);
        String challenge = text.getText().toString().trim();
        challenge = (null == challenge || challenge.length() <= 0) ? "" : challenge;
        activity.submitDkeyPin(challenge);
    }
}
