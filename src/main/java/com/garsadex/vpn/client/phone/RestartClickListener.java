/*
 * Restarts the app via PasswordCipher.restartApp when the dialog button is pressed, passing the
 * application context rather than the activity, with false and null as fixed arguments.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

import com.garsadex.vpn.client.service.utils.PasswordCipher;

class RestartClickListener implements DialogInterface.OnClickListener
{
    final AuthActivity activity;

    RestartClickListener(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        PasswordCipher.restartApp(this.activity.getApplicationContext(), false, null);
    }
}
