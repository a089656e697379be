/*
 * Shows five device-policy rows from an MDM service. onCreate binds MdmService through the
 * application context and renders the list with empty values; MdmPolicyServiceConnection,
 * MdmPolicyStatusCallback and MdmPolicyHandler each receive this activity. refreshPolicyList turns
 * the status fields into rows and shows real values only once policyLoaded is true.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garsadex.vpn.client.service.mdm.IMdmManager;
import com.garsadex.vpn.client.service.mdm.IPolicyStatusCallback;
import com.garsadex.vpn.client.service.mdm.MdmService;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MdmDevicePolicyActivity extends Activity
{
    /**
     * Status fields that refreshPolicyList reads; they start at their not-loaded defaults.
     */
    boolean deviceInvalid = false;
    boolean rooted = false;
    int passwordPolicy = 0;
    boolean appInvalid = false;
    long latestConnectTime = 0L;
    boolean policyLoaded = false;
    IMdmManager mdmManager;
    private ServiceConnection serviceConnection = new MdmPolicyServiceConnection(this);
    IPolicyStatusCallback statusCallback = new MdmPolicyStatusCallback(this);

    Handler handler = new MdmPolicyHandler(this);

    /**
     * Builds parallel key and value lists and joins them by index into maps for a SimpleAdapter,
     * so both lists must keep the same five entries in the same order. Each call sets a new
     * adapter instead of updating the old one.
     */
    final void refreshPolicyList()
    {
        ArrayList keyList = new ArrayList();
        keyList.add(getString(R.string.mdm_device_status));
        keyList.add(getString(R.string.mdm_root_status));
        keyList.add(getString(R.string.mdm_password_policy));
        keyList.add(getString(R.string.mdm_app_status));
        keyList.add(getString(R.string.mdm_latest_connect));

        ArrayList valueList = new ArrayList();
        // Before the policy is loaded every value is an empty string, so the labels show with no
        // status.
        if (!policyLoaded)
        {
            valueList.add("");
            valueList.add("");
            valueList.add("");
            valueList.add("");
            valueList.add("");
        }
        else
        {
            valueList.add(getString(this.deviceInvalid ? R.string.mdm_device_invalid : R.string.mdm_device_valid));

            valueList.add(getString(this.rooted ? R.string.mdm_rooted : R.string.mdm_not_rooted));

            int resId = 0;
            // 1 maps to simple, 2 to complex, and 0 or any other value to "any password".
            switch (this.passwordPolicy)
            {
                case 0:
                default:
                    resId = R.string.mdm_any_password;
                    break;
                case 1:
                    resId = R.string.mdm_simple_password;
                    break;
                case 2:
                    resId = R.string.mdm_complex_password;
            }
            valueList.add(getString(resId));

            valueList.add(getString(this.appInvalid ? R.string.mdm_app_invalid : R.string.mdm_app_valid));

            // latestConnectTime is in milliseconds; the pattern sets no time zone, so the device's
            // default zone applies.
            Date date = new Date(this.latestConnectTime);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeString = sdf.format(date);
            valueList.add(timeString);
        }

        String[] from = {"desc", "text"};
        int[] to = {R.id.policyDesc, R.id.policyText};
        List entries = new ArrayList();
        for (int i = 0; i < keyList.size(); i++)
        {
            HashMap item = new HashMap();
            item.put("desc", keyList.get(i));
            item.put("text", valueList.get(i));

            entries.add(item);
        }

        SimpleAdapter adapter = new SimpleAdapter(this, entries, R.layout.mdm_device_policy_item, from, to);

        ListView lv = (ListView) findViewById(R.id.policyStatusList);
        lv.setAdapter(adapter);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mdm_device_policy);
        setTitle(R.string.mdm_device_policy);
        // The service is bound on the application context, so onDestroy must unbind on that same
        // context.
        getApplicationContext().bindService(new Intent(this, MdmService.class), this.serviceConnection, BIND_AUTO_CREATE);
        refreshPolicyList();
    }

    public void onDestroy()
    {
        // Unbinding throws if the bind never took effect; the error is printed and onDestroy still
        // calls super.
        try
        {
            Context context = getApplicationContext();
            context.unbindService(this.serviceConnection);
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        super.onDestroy();
    }
}
