/*
 * Switches the activity's auth tab using the clicked view's id, so one listener instance can serve
 * several tab views.
 */
package com.garsadex.vpn.client.phone;

import android.view.View;

class ViewIdClickListener implements View.OnClickListener
{
    final AuthActivity activity;

    ViewIdClickListener(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        this.activity.switchAuthTab(view.getId());
    }
}
