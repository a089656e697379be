/*
 * Base class for the client's screens that ties each screen to the VPN session. On create, start
 * and resume it checks for a crashed client or failed password cipher, and if either holds it
 * restarts through the welcome screen. Outside shared-tunnel mode it binds the time query service
 * and registers network, OOM and time query receivers plus the VPN connection manager, and the
 * matching pause or destroy undoes each. Logout goes through logout(), which may stop the time
 * query service and starts a LogoutTask2. onLoggedOut then clears the stored login state and
 * routes to ConnectActivity or a garsadex URI.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.vpn.VpnState;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.connection.VpnConnectionManager;
import com.garsadex.vpn.client.phone.eventbus.EventBusHelper;
import com.garsadex.vpn.client.phone.eventbus.EventMessage;
import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.bus.BusProvider;
import com.garsadex.vpn.client.service.event.logout.StickyLogoutEvent;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.timeqry.TimeQryService;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.ui.SvpnNotification;
import com.garsadex.vpn.client.service.work.ClientTypeHolder;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;

public abstract class SvpnActivity extends Activity
{
    /**
     * Assigned from outside this class. onPause and onResume toggle its active flag only when it
     * is set.
     */
    public TimeQryService                timeQryService     = null;

    /**
     * Read once in onCreate. When true, none of the service binding or receiver registration in
     * create, pause, resume or destroy takes place.
     */
    protected boolean                    sharedTunnel       = false;
    /**
     * Set by the first restartEc call, so later calls from onStart or onResume return at once.
     */
    protected boolean                    restartingEc       = false;
    private Toast                        toast              = null;

    ProgressDialog                       progressDialog     = null;
    /**
     * Non-null while a logout is running; a second logout() call then skips starting another task.
     * onDestroy cancels it.
     */
    AsyncTask                            logoutTask         = null;

    /** 广播接收器（监听OOM） */
    private OomReceiver                  oomReceiver        = null;
    /** 广播接收器（监听网络状态） */
    private NetworkStateReceiver         networkReceiver    = null;
    /** 广播接收器（监听TimeQuery） */
    private TimeQueryReceiver            timeQueryReceiver  = null;
    /** 与TimeQuery服务的连接 */
    private ServiceConnection            timeQueryConnection = null;

    /** 逻辑退出类型 */
    private final int                    logoutTypeFirst    = 0;
    /**
     * Type 1 is used for sticky logout events and type 2 when the stored state is already logged
     * out. In logout(), types 0, 1 and 3 stop the time query service.
     */
    private final int                    logoutTypeSecond   = 1;
    private final int                    logoutTypeThird    = 2;
    private final int                    logoutTypeFourth   = 3;
    /**
     * Static and shared by every screen; onStickyLogout acts only while it equals 1.
     */
    static int                           pendingLogoutState = 1;

    /**
     * Called from onStart. If the stored twfid.logout flag is set, or absent, it performs a type 2
     * logout. Otherwise it registers for sticky events, so a StickyLogoutEvent posted earlier is
     * delivered now. The isRegistered check avoids a second registration on repeated starts.
     */
    private void checkLogoutState()
    {
        SettingsStore settings = SettingsStore.getInstance();
        Boolean isLogout = (Boolean) settings.get(
                "twfid.logout", true);
        if (isLogout)
        {
            Log.info("SvpnActivity", "service was logout.");
            this.logout(logoutTypeThird);
        }
        else if (!BusProvider.getInstance().getEventCenter().getEventBus()
                .isRegistered(this))
        {
            BusProvider.getInstance().getEventCenter().getEventBus().registerSticky(
                    this);
        }
    }

    /**
     * Ignored in share-tunnel mode. The twfid.logout flag is set and saved before clearLogoutState
     * runs, because that method releases the singletons only when the flag is true.
     * onLogoutCleanup runs after the save and before RDP sessions close.
     */
    void onLoggedOut(int logoutType)
    {
        Log.info("SvpnActivity",
                "Do local logout, type:" + logoutType);
        if (ClientTypeHolder.getInstance().isShareTunnelMode())
        {
            Log.warn("SvpnActivity",
                    "EMM Model, logout is forbidden");
            return;
        }
        notifyOffline();
        SettingsStore settings = SettingsStore.getInstance();
        settings.put(
                "twfid.logout", true);

        SettingsStore.valid = false;
        settings.save();
        onLogoutCleanup();
        RdpSessionManager.getInstance().closeAllSessions();
        /** 清掉所有的AppMap */
        ClientService.needInit = false;
        FavoriteManager.needInit = false;
        SettingsStore.needInit = false;

        Intent nextIntent = null;
        Log.info("SvpnActivity",
                "logoutType is " + logoutType + "; "
						+ "AutoLoginActivity has login value"+AutologinActivity.hasPendingLogin);
        // Type 3 always, and types 0 and 2 when AutologinActivity.hasPendingLogin is set, go back through
        // the garsadex URI; every other case opens ConnectActivity.
        if (logoutType == logoutTypeFourth || ((logoutType == logoutTypeThird && AutologinActivity.hasPendingLogin))
						|| (logoutType == logoutTypeFirst && (AutologinActivity.hasPendingLogin)))
        {
            nextIntent = new Intent();
            // The three values are URL-encoded before they are put into the URI text.
            Uri uri = Uri.parse(String.format(
                    "garsadex://easyconnect/dingding/?vpn=%s&code=%s&url=%s",
                    Uri.encode(AutologinActivity.serverAddress),
                    Uri.encode(AutologinActivity.loginCode), Uri.encode(AutologinActivity.loginUrl)));
            nextIntent.setData(uri);
        }
        else
        {
            nextIntent = new Intent(this, ConnectActivity.class);
        }
        // CLEAR_TOP removes activities above the target if it is already in the task.
        // clearLogoutState and finish then close this screen.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(nextIntent);
        clearLogoutState();
        finish();
    }

    /**
     * On loss, the notification goes offline and false is passed to pauseSessions. On gain, only
     * the online notification is updated.
     */
    void onEthStateChanged(boolean connect)
    {
        Log.debug("SvpnActivity", "onEthStateChanged "
                + (connect ? "connected" : "disconnected"));
        if (connect)
        {
            notifyOnline();
        }
        else
        {
            notifyOffline();
            RdpSessionManager.getInstance().pauseSessions(connect);
        }
    }

    /**
     * 重启EC（停止服务并回到欢迎页）
     */
    private void restartEc()
    {
        Log.debug("SvpnActivity", "do restart EC.");
        if (restartingEc)
        {
            Log.info("SvpnActivity",
                    "isNeedRestartEC current value is true.");
            return;
        }
        restartingEc = true;
        // setPackage makes the service intent explicit to this app, as newer Android versions
        // require for service calls.
        Intent it = new Intent(TimeQryService.class.getName());
        it.setPackage(getPackageName());
        this.stopService(it);
        notifyOffline();
        SvpnServiceManager.getInstance()
                .closeVpnService(this);
        ProcessUtils.openWelcomeActivity(this);
    }

    /**
     * 清除登出的各种状态
     */
    private void clearLogoutState()
    {
        Log.debug("SvpnActivity", "destoryObject");
        Boolean isLogout = (Boolean) SettingsStore
                .getInstance()
                .get("twfid.logout", true);

        // isAssignableFrom is true only when the runtime class is ResourceTabActivity or one of
        // its superclasses. Other screens therefore leave ClientService, SettingsStore and
        // FavoriteManager alive.
        Boolean isRCTabActivity = getClass().isAssignableFrom(
                ResourceTabActivity.class);

        Log.debug("SvpnActivity", "destoryObject, isLogout is "
                + isLogout + ", isRCTabActivity is " + isRCTabActivity);

        if (isLogout && isRCTabActivity)
        {
            Log.debug("SvpnActivity",
                    "SettingManager twfid logout.");
            ClientService.release();
            SettingsStore.release();
            FavoriteManager.release();

            ClientService.needInit = true;
            SettingsStore.needInit = true;
            FavoriteManager.needInit = true;
        }
    }

    /**
     * notifyOnline and notifyOffline differ only in the value given to the notification and stored
     * as cur_state through putRuntime.
     */
    private void notifyOnline()
    {
        Log.debug("SvpnActivity", "do with online.");
        SvpnNotification sn = new SvpnNotification(this);
        sn.setOnline(true);
        SettingsStore.getInstance().putRuntime(
                "cur_state", true);
    }

    private void notifyOffline()
    {
        Log.debug("SvpnActivity", "do with offline.");
        SvpnNotification sn = new SvpnNotification(this);
        sn.setOnline(false);
        SettingsStore.getInstance().putRuntime(
                "cur_state", false);
    }

    protected void showToast(int textId, boolean isLong)
    {
        // One Toast is kept per activity; later calls change its text and duration instead of
        // creating a new one.
        if (toast == null)
        {
            toast = Toast.makeText(this, textId,
                    isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        }
        else
        {
            toast.setDuration(isLong ? Toast.LENGTH_LONG
                    : Toast.LENGTH_SHORT);
            toast.setText(textId);
        }
        toast.show();
    }

    protected void showToast(String text, boolean isLong)
    {
        // Same reuse as the resource-id overload, with literal text.
        if (toast == null)
        {
            toast = Toast.makeText(this, text,
                    isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        }
        else
        {
            toast.setDuration(isLong ? Toast.LENGTH_LONG
                    : Toast.LENGTH_SHORT);
            toast.setText(text);
        }
        toast.show();
    }

    /**
     * Logout
     *
     * @param logoutType 登出类型
     */
    public void logout(int logoutType)
    {
        Log.info("SvpnActivity", "svpn logout, isActive "
                + logoutType);
        // Share-tunnel mode refuses every logout type.
        if (ClientTypeHolder.getInstance().isShareTunnelMode())
        {
            Log.info("SvpnActivity",
                    "Share tunnel model. Logout is forbidden");
            return;
        }
        // Type 2 keeps the service running. The stop happens even when a logout task is already
        // running, because the logoutTask check comes after it.
        if (logoutType == logoutTypeFirst
                || logoutType == logoutTypeSecond
                || logoutType == logoutTypeFourth)
        {
            Intent it = new Intent(
                    TimeQryService.class.getName());
            it.setPackage(getPackageName());
            this.stopService(it);
        }

        if (logoutTask != null)
        {
            return;
        }
        // The topic_logut event is posted only when a new logout task is about to start.
        EventMessage event = new EventMessage(
                "topic_logut", "");
        EventBusHelper.getInstance().post(event);
        logoutTask = new LogoutTask2(this,
                logoutType);
        logoutTask.execute(new Void[0]);
    }

    /** 在Logout前的准备工作 */
    protected void onPrepareLogout()
    {
    }

    /** 清空每个Activity的数据 */
    protected void onLogoutCleanup()
    {
    }

    protected void checkPptpStatus()
    {
        VpnConnectionManager vm = VpnConnectionManager
                .getInstance();
        VpnState state = vm.getState();
        Log.info("SvpnActivity", "Detected PPTP status: "
                + state.toString());
        // Any state other than IDLE triggers a disconnect.
        if (state != VpnState.IDLE)
        {
            vm.disconnect();
        }
    }

    protected void bindTimeQueryService()
    {
        // Skips binding in share-tunnel mode when nothing is bound yet. The next check also skips
        // any screen other than ResourceTabActivity or its superclasses.
        if (timeQueryConnection == null
                && ClientTypeHolder.getInstance().isShareTunnelMode())
        {
            return;
        }
        Log.debug("SvpnActivity", "bindTimeQueryService.");
        boolean isResourceTabActivity = getClass()
                .isAssignableFrom(ResourceTabActivity.class);
        if (!isResourceTabActivity)
        {
            return;
        }
        // Binds at most once, because the connection stays set until unbindTimeQueryService.
        // BIND_AUTO_CREATE starts the service if it is not running.
        if (timeQueryConnection == null)
        {
            timeQueryConnection = new TimeQueryServiceConnection(
                    this);
            Intent it = new Intent(
                    TimeQryService.class.getName());
            it.setPackage(getPackageName());
            boolean result = bindService(it,
                    timeQueryConnection, Context.BIND_AUTO_CREATE);
            if (!result)
            {
                Log.error("SvpnActivity",
                        "fail to bind timequery service");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) { // 5.0
            setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        }
        // Read before the crash check, so onDestroy still sees a value when onCreate returns
        // early.
        sharedTunnel = SettingsStore.getInstance().isSharedTunnel();

        // Checked after super.onCreate, because an activity must call through to super.onCreate
        // before returning.
        if (ClientService.getInstance().isCrashed() || PasswordCipher.hasFailed())
        {
            restartEc();
            return;
        }
        if (!sharedTunnel)
        {
            bindTimeQueryService();
            registerNetworkReceiver();
        }

    }

    @Override
    protected void onDestroy()
    {
        if (!sharedTunnel)
        {
            unbindTimeQueryService();
            unregisterNetworkReceiver();
        }
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        // Clearing this static flag means a later type 0 or type 2 logout routes to
        // ConnectActivity unless the flag is set again.
        AutologinActivity.hasPendingLogin = false;

        if (logoutTask != null)
        {
            try
            {
                // cancel(true) may interrupt the running task; exceptions from it are ignored, and
                // the field is cleared either way.
                logoutTask.cancel(true);
            }
            catch (Exception e)
            {
            }
            logoutTask = null;
        }
        super.onDestroy();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Register Receivers
    /** 注册TimeQuery广播接收器 */
    private void registerTimeQueryReceiver()
    {
        Log.debug("SvpnActivity",
                "registerTimeQueryReceiver.");
        // The null check keeps repeated onResume calls from registering twice. Clearing the field
        // on unregister lets the next resume register again.
        if (timeQueryReceiver == null)
        {
            timeQueryReceiver = new TimeQueryReceiver(
                    this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.garsadex.vpn");
            registerReceiver(timeQueryReceiver,
                    intentFilter);
        }
    }
    /** 注销TimeQuery广播接收器 */
    private void unregisterTimeQueryReceiver()
    {
        Log.debug("SvpnActivity",
                "unRegisterTimeQueryReciver.");
        if (timeQueryReceiver != null)
        {
            unregisterReceiver(timeQueryReceiver);
            timeQueryReceiver = null;
        }
    }

    /** 广播接收器（监听OOM） */
    private void registerOomReceiver()
    {
        Log.debug("SvpnActivity",
                "registerOomBroadcastReceiver.");
        // Same register-once pattern as the time query receiver, for the custom android_oom
        // action.
        if (oomReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android_oom");
            oomReceiver = new OomReceiver(this);
            registerReceiver(oomReceiver, intentFilter);
        }
    }

    private void unregisterOomReceiver()
    {
        Log.debug("SvpnActivity",
                "unRegisterOomBroadcastReceiver.");
        if (oomReceiver != null)
        {
            unregisterReceiver(oomReceiver);
            oomReceiver = null;
        }
    }

    private void registerNetworkReceiver()
    {
        Log.debug("SvpnActivity",
                "registerNetWorkBroadcastReceiver.");
        // Only ResourceTabActivity or its superclasses listen for connectivity changes.
        boolean isResourceTabActivity = getClass().isAssignableFrom(ResourceTabActivity.class);
        if (!isResourceTabActivity)
        {
            return;
        }
        if (networkReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            networkReceiver = new NetworkStateReceiver(this);
            registerReceiver(networkReceiver,
                    intentFilter);
        }
    }

    private void unregisterNetworkReceiver()
    {
        Log.debug("SvpnActivity",
                "unRegisterNetworkBroadcastReceiver.");
        if (networkReceiver != null)
        {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * EventBus delivers this on the main thread because of the method name. It arrives only
     * between checkLogoutState's registration and onStop's unregistration.
     */
    public void onEventMainThread(StickyLogoutEvent event)
    {
        onStickyLogout();
    }

    /**
     * Synchronized on this instance only, while pendingLogoutState is static. Removing the sticky
     * event first keeps screens that register later from getting the same logout.
     */
    private synchronized void onStickyLogout()
    {
        if (pendingLogoutState != 1)
        {
            return;
        }
        BusProvider.getInstance().getEventCenter().getEventBus()
                .removeStickyEvent(StickyLogoutEvent.class);
        this.logout(logoutTypeSecond);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Mirrors onResume: the service goes inactive and the three resume-time registrations are
        // undone.
        if (timeQryService != null)
        {
            timeQryService.setActive(false);
        }

        if (!sharedTunnel)
        {
            unregisterTimeQueryReceiver();
            unregisterOomReceiver();
            unregisterVpnWrapper();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (timeQryService != null)
        {
            timeQryService.setActive(true);
        }

        // This check runs after the service is marked active. On a crash, restartEc runs and no
        // receivers are registered.
        if (ClientService.getInstance().isCrashed() || PasswordCipher.hasFailed())
        {
            restartEc();
            return;
        }

        if (!sharedTunnel)
        {
            registerVpnWrapper();
            registerOomReceiver();
            registerTimeQueryReceiver();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (ClientService.getInstance().isCrashed() || PasswordCipher.hasFailed())
        {
            restartEc();
            return;
        }

        checkLogoutState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Unregistering here pairs with the registration in checkLogoutState, which runs on every
        // onStart.
        if (BusProvider.getInstance().getEventCenter().getEventBus()
                .isRegistered(this))
        {
            BusProvider.getInstance().getEventCenter().getEventBus()
                    .unregister(this);
        }
    }

    /** 与TimeQuery服务断开 */
    protected void unbindTimeQueryService()
    {
        // Uses the same share-tunnel guard as bindTimeQueryService.
        if (timeQueryConnection == null
                && ClientTypeHolder.getInstance().isShareTunnelMode())
        {
            return;
        }
        Log.debug("SvpnActivity", "unBindTimeQueryService.");
        if (timeQueryConnection != null)
        {
            unbindService(timeQueryConnection);
            timeQueryConnection = null;
        }
    }

    private void registerVpnWrapper()
    {
        if (!getClass().isAssignableFrom(
                ResourceTabActivity.class))
        {
            return;
        }
        Log.debug("SvpnActivity", "registerVpnWrapper.");
        VpnConnectionManager vm = VpnConnectionManager
                .getInstance();
        // attach is followed by refresh; onPause undoes this with detach in unregisterVpnWrapper.
        vm.attach();
        vm.refresh();
    }

    private void unregisterVpnWrapper()
    {
        if (!getClass().isAssignableFrom(
                ResourceTabActivity.class))
        {
            return;
        }
        Log.debug("SvpnActivity", "unRegisterVpnWrapper.");
        VpnConnectionManager.getInstance().detach();
    }

}
