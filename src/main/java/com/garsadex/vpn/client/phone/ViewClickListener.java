/*
 * Routes a click on the attached view to onLoginClicked, the same handler an Enter key release
 * reaches through KeyEnterListener.
 */
package com.garsadex.vpn.client.phone;

import android.view.View;

class ViewClickListener implements View.OnClickListener
{
    final AuthActivity activity;

    ViewClickListener(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        this.activity.onLoginClicked(view);
    }
}
