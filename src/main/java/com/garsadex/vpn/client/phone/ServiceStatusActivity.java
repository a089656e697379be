/*
 * Shows the VPN session as a list of rows: status, user name, connected duration, traffic and,
 * unless hidden, hardware id. The rows are built only once onTimeQry receives the TimeQryService.
 * That method fills stateItems, attaches a SimpleAdapter, and starts a one-second timer that runs
 * a StatusRefreshTask bound to this activity. onStart and updateItem later replace the status,
 * duration and traffic rows in place. After a client crash or a cipher failure, creation goes to
 * the welcome screen instead, and onDestroy cancels the timer.
 */
package com.garsadex.vpn.client.phone;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.auth.HardIdAuth;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.timeqry.TimeQryService;
import com.garsadex.vpn.client.service.timeqry.TrafficStats;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceStatusActivity extends BaseActivity {

    /**
     * Backing list of the adapter, in the order status, user name, duration, traffic, hardware id.
     * The indexes 0, 2 and 3 used in onStart depend on this order.
     */
    private List stateItems = new ArrayList();
    private TimeQryService timeQryService;
    /**
     * These three maps are reused for the rows that change. Each gets its state_name in onTimeQry
     * and a fresh state_value before updateItem puts it into stateItems.
     */
    HashMap durationItem = new HashMap();
    HashMap flowItem = new HashMap();
    HashMap statusItem = new HashMap();
    private ListView stateListView = null;
    private Timer refreshTimer = new Timer();
    /**
     * Created together with the activity but scheduled only when startRefreshTimer runs from
     * onTimeQry.
     */
    private TimerTask refreshTask = new StatusRefreshTask(this);

    /**
     * Returns quietly while the list is still empty (before onTimeQry, when stateListView is also
     * null) or when the row does not exist. For example, index 4 is absent when the hardware id
     * row is hidden.
     */
    void updateItem(int index, Map item) {
        if (stateItems.size() <= index) {
            return;
        }

        stateItems.set(index, item);
        SimpleAdapter sa = (SimpleAdapter) stateListView.getAdapter();
        sa.notifyDataSetChanged();
    }

    /**
     * @return status, user name, duration, traffic and hardware id, in list order
     */
    private String[] collectStateValues() {
        String[] stateValues = new String[5];

        SettingsStore ss = SettingsStore.getInstance();

        // The status shown here comes from the stored twfid.logout flag, and a missing flag counts
        // as disconnected. statusText, used for later refreshes, asks the TimeQryService instead.
        stateValues[0] = (Boolean) ss.get("twfid.logout", true) ? getString(R.string.disconnected) : getString(R.string.connected);

        stateValues[1] = (String) ss.get("settings.userName");

        stateValues[2] = durationText();

        stateValues[3] = trafficText();

        stateValues[4] = (new HardIdAuth(this, false)).getHardId();

        return stateValues;

    }

    /**
     * Reports connected only when the service is set and getStatus() returns 1. With no service
     * yet, the result is the disconnected text.
     */
    final String statusText() {
        String text = null;

        boolean isLogin = false;

        if (timeQryService != null) {
            isLogin = 1 == timeQryService.getStatus();
        }
        if (isLogin) {
            text = getString(R.string.connected);
        } else {
            text = getString(R.string.disconnected);
        }

        return text;
    }

    /**
     * Sums received and sent bytes and divides by the largest power of 1024 that the total
     * strictly exceeds. For example, 3,000,000 bytes exceeds 1,048,576, so it gives 2.86MB. Totals
     * of 1024 or less print as a float, such as 512.0B, and missing stats give 0.0B.
     */
    final String trafficText() {
        String text = null;
        TrafficStats stats = null;

        if (timeQryService != null) {
            stats = timeQryService.getTrafficStats();
        }

        if (stats == null) {
            return "0.0B";
        }

        DecimalFormat decimalFormat = new DecimalFormat("###.00");
        long flow = stats.rxBytes + stats.txBytes;
        float tf = flow;

        if (flow > (1024 * 1024 * 1024)) {
            tf = tf / (1024 * 1024 * 1024);
            text = decimalFormat.format(tf) + "GB";
        } else if (flow > (1024 * 1024)) {
            tf = tf / (1024 * 1024);
            text = decimalFormat.format(tf) + "MB";
        } else if (flow > (1024)) {
            tf = tf / (1024);
            text = decimalFormat.format(tf) + "KB";
        } else {
            text = tf + "B";
        }
        return (text);
    }

    /**
     * Turns connected milliseconds into hh:mm:ss. For example, 3,725,000 ms becomes 3725 s, which
     * is 1 h, 2 min and 5 s, printed as 01:02:05. Hours are not wrapped at 24, and a missing
     * service gives 00:00:00.
     */
    final String durationText() {

        String text = null;
        long connTime = 0;
        int hours = 0, minutes = 0, seconds = 0, totleSeconds = 0;

        if (timeQryService != null) {
            connTime = timeQryService.getConnectedTime();
        }
        totleSeconds = (int) (connTime / 1000);
        hours = totleSeconds / 3600;
        totleSeconds = totleSeconds % 3600;
        minutes = totleSeconds / 60;
        seconds = totleSeconds % 60;
        text = String.format("%s:%s:%s", (hours == 0 ? "00" : (hours < 10 ? "0" + hours : hours)),
                (minutes == 0 ? "00" : (minutes < 10 ? "0" + minutes : minutes)),
                (seconds == 0 ? "00" : (seconds < 10 ? "0" + seconds : seconds)));

        return (text);

    }

    private void startRefreshTimer() {
        // First run after one second, then every second, on the Timer's own background thread.
        refreshTimer.schedule(refreshTask, 1000, 1000);
    }

    /**
     * Builds the list once the time query service is available and switches on its status queries,
     * which onStop switches off again. The crash check keeps a crashed client from building the
     * list.
     */
    @Override
    public void onTimeQry(TimeQryService timeQry) {
        if (ClientService.getInstance().isCrashed()) {
            return;
        }
        timeQryService = timeQry;
        timeQryService.setStatusQuery(true);

        String[] S_NAMES = new String[] { getString(R.string.state_status), getString(R.string.state_user),
                getString(R.string.state_duration), getString(R.string.state_flow), getString(R.string.state_hardid) };

        durationItem.put("state_name", getString(R.string.state_duration));
        flowItem.put("state_name", getString(R.string.state_flow));
        statusItem.put("state_name", getString(R.string.state_status));

        String[] stateValues = collectStateValues();

        // fill items; the hardware id row is left out when it is hidden
        int len = S_NAMES.length;
        // Rows are built by index up to len, so dropping one from len removes the last name, the
        // hardware id.
        if (((String) ClientService.getInstance().getValue(3, "Other.isHidUser"))
                .equals(ClientService.TRUE_VALUE)) {
            len -= 1;
        }
        for (int i = 0; i < len; i++) {
            // Each row starts as a new map. The stored duration, flow and status maps enter the
            // list only when onStart calls updateItem.
            HashMap item = new HashMap();
            item.put("state_name", S_NAMES[i]);
            item.put("state_value", stateValues[i]);

            stateItems.add(item);

        }

        String[] from = new String[] { "state_name", "state_value" };
        int[] to = new int[] { R.id.service_stateNameTV, R.id.service_stateValueTV };

        SimpleAdapter stateAdapter = null;
        stateAdapter = new SimpleAdapter(this, stateItems, R.layout.service_state_list, from, to);

        stateListView = (ListView) findViewById(R.id.serviceStateList);
        stateListView.setAdapter(stateAdapter);
        startRefreshTimer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate is still called before leaving, because Android requires it. Passing null
        // discards saved state for a run that goes straight to the welcome screen.
        if (ClientService.getInstance().isCrashed() || PasswordCipher.hasFailed()) {
            super.onCreate(null);
            Log.error("ServiceStatusActivity",
                    "EC has crash. so restart");
            ProcessUtils.openWelcomeActivity(this);
            return;
        }
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);
        setTitle(getTitle());
        setContentView(R.layout.service_state);

    }

    @Override
    protected void onDestroy() {

        // Cancels the task and then the timer; purge drops cancelled tasks from the timer queue.
        // Both fields are nulled afterwards.
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        refreshTask = null;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        refreshTimer = null;
        super.onDestroy();

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        // Refreshes the three changing rows each time the screen becomes visible. Before onTimeQry
        // has filled the list, updateItem ignores these calls.
        super.onStart();
        if (ClientService.getInstance().isCrashed()) {
            return;
        }
        flowItem.put("state_value", trafficText());
        updateItem(3, flowItem);
        durationItem.put("state_value", durationText());
        updateItem(2, durationItem);
        statusItem.put("state_value", statusText());
        updateItem(0, statusItem);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Turns off the status query that onTimeQry switched on.
        if (timeQryService != null) {
            timeQryService.setStatusQuery(false);
        }
        super.onStop();
    }
}
