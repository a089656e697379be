package com.garsadex.vpn.client.service.mdm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsadex.vpn.client.service.mdm.operation.MdmOperation;

/**
 * Window-less screen that asks the user to make this app a device administrator, for code that
 * has no activity of its own (MdmOperation.requestDevicePolicyNoActivity). It closes when the
 * system prompt returns, or at once when the admin is already active.
 */
public class MdmPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MdmOperation.hasDevicePolicy(this)) {
            finish();
            return;
        }
        MdmOperation.requestDevicePolicyWithActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
