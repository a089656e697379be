/*
 * Treats the release of either Enter or numpad Enter as a login click and consumes it; key-down
 * events and all other keys are left to the view.
 */
package com.garsadex.vpn.client.phone;

import android.view.KeyEvent;
import android.view.View;

class KeyEnterListener implements View.OnKeyListener
{
    final AuthActivity activity;

    KeyEnterListener(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER && KeyEvent.ACTION_UP == event.getAction()) ||
                (keyCode == KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction()))
        {
            this.activity.onLoginClicked(v);
            return true;
        }

        return false;
    }
}
