/*
 * When the password field is tapped, logs it and calls attachActivity with true, the same call a
 * focus gain makes in FocusChangeListener.
 */
package com.garsadex.vpn.client.phone;

import android.view.View;

import com.garsadex.vpn.client.service.utils.logger.Log;

class PasswordEditClickListener implements View.OnClickListener
{
    final AuthActivity activity;

    PasswordEditClickListener(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        Log.c(AuthActivity.TAG, "onClick auth_password_edit");
        activity.attachActivity(activity, true);
    }
}
