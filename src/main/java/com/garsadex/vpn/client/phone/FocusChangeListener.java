/*
 * Logs every focus change of the watched view and forwards it to attachActivity with the new
 * state, so both gaining and losing focus are reported.
 */
package com.garsadex.vpn.client.phone;

import android.view.View;

import com.garsadex.vpn.client.service.utils.logger.Log;

class FocusChangeListener implements View.OnFocusChangeListener
{
    final AuthActivity activity;

    FocusChangeListener(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        Log.c(AuthActivity.TAG, "onFocusChange hasFocus:" + hasFocus);
        this.activity.attachActivity(this.activity, hasFocus);
    }
}
