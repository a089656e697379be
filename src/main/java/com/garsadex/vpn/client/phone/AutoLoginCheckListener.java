/*
 * Mirrors an uncheck onto the activity's auto-login checkbox: when the watched box becomes
 * unchecked, auth_chkAutoLogin is unchecked too, while a check leaves it alone.
 */
package com.garsadex.vpn.client.phone;

import android.widget.CheckBox;
import android.widget.CompoundButton;

class AutoLoginCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final AuthActivity activity;

    AutoLoginCheckListener(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (!isChecked)
        {
            ((CheckBox) this.activity.findViewById(R.id.auth_chkAutoLogin)).setChecked(false);
        }
    }
}
