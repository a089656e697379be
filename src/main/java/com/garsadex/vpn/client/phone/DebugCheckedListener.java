package com.garsadex.vpn.client.phone;

import android.widget.CompoundButton;

import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * The debug box of the log screen: checked sets log level 1, unchecked the default level 2.
 */
class DebugCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final LogActivity activity;

    DebugCheckedListener(LogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.setLogLevel(activity.getApplicationContext(), isChecked ? 1 : 2);
    }
}
