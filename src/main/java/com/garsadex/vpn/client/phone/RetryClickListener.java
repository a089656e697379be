/*
 * Reopens the SMS dialog on any button press, passing the activity's current hardIdRequired value
 * through unchanged.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener
{
    final AuthActivity activity;

    RetryClickListener(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.showSmsDialog(this.activity.hardIdRequired);
    }
}
