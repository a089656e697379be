/*
 * When the watched box becomes checked, also checks the activity's save-password box; unchecking
 * leaves it alone, the mirror image of AutoLoginCheckListener.
 */
package com.garsadex.vpn.client.phone;

import android.widget.CheckBox;
import android.widget.CompoundButton;

class SavePasswordCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final AuthActivity activity;

    SavePasswordCheckListener(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked)
        {
            ((CheckBox) activity.findViewById(R.id.auth_chkSavePassword)).setChecked(true);
        }
    }
}
