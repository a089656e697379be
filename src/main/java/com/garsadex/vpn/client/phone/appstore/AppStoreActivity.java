/*
 * Hosts the app store screen, which has two tabs: a paged grid of installed apps and a
 * pull-to-refresh list of all store apps, plus a badge counting open RDP sessions. onCreate builds
 * the downloader, the install manager and the shared list manager before initView, because the
 * views read them. Store list items move through integer status codes as this activity reacts to
 * clicks and to download, install and removal callbacks. Download ids are mapped to their AppInfo
 * in mDownloadList, so later progress and completion callbacks can find the right row. onDestroy
 * stops downloads, cancels the timer and releases the list manager singleton.
 */
package com.garsadex.vpn.client.phone.appstore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.eventbus.EventBusHelper;
import com.garsadex.vpn.client.phone.eventbus.EventMessage;
import com.garsadex.vpn.client.phone.eventbus.EventReceiver;
import com.garsadex.vpn.client.phone.utils.PermissionUtil;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.appstore.AppDownloadListener;
import com.garsadex.vpn.client.service.appstore.AppDownloader;
import com.garsadex.vpn.client.service.appstore.AppInfo;
import com.garsadex.vpn.client.service.appstore.AppInstallListener;
import com.garsadex.vpn.client.service.appstore.AppListManager;
import com.garsadex.vpn.client.service.appstore.AppListUpdateListener;
import com.garsadex.vpn.client.service.appstore.AppManager;
import com.garsadex.vpn.client.service.appstore.InstalledApp;
import com.garsadex.vpn.client.service.appstore.NetworkUtils;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.ui.BadgeDrawable;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * AppStore的Activity，负责呈现应用列表页面
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class AppStoreActivity extends FragmentActivity
        implements AppInstallListener,
                AppDownloadListener, AppListUpdateListener,
                AppItemClickListener, ItemActionListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "AppStore.AppStoreActivity";

    /** 显示已安装App列表 */
    private static final int SHOW_INSTALLED_TAB = 0;
    /** 显示所有应用列表 */
    private static final int SHOW_ALLAPPS_TAB = 1;
    private InstalledPageAdapter mPageAdapter = null;
    private ViewPager            mPager       = null;
    private CirclePageIndicator   mIndicator     = null;
    private ListView              mList          = null;
    RefreshableView               refreshableView= null;
    RadioGroup                    group          = null;
    /** RDP程序列表按钮 */
    protected ImageView           mRdpIconView;

    /** 有更新应用显示红点 */
    private static boolean        appStoreRadioButtonHasShownReddot;
    private int                   mLastSessionCount = -1;

    /** 刷新程序列表计数的定时器 */
    private Timer                 mProgramCounterRefreshTimer     = null;
    private BadgeDrawable         mRdpIconDrawable;

    /**
     * Holds AppInfo items (the casts below rely on this) and is the same list object
     * AppListManager returns and AppsListAdapter displays, so changes to it appear after
     * notifyDataSetChanged.
     */
    private List                  mAppsList      = null;
    AppsListAdapter             mListAdapter   = null;
    AppDownloader       mDownloader    = null;
    /**
     * Maps a download id to its list item from the moment a download starts until it is cancelled
     * or completes; callbacks whose id is not here are ignored.
     */
    final LongSparseArray<AppInfo> mDownloadList  = new LongSparseArray<AppInfo>();
    private AppManager            mAppManager    = null;
    AppListManager               mAppListManager = null;
    /** 当前显示的App页是所有App列表还是本机已安装App */
    private int                   mShowing       = SHOW_INSTALLED_TAB;



    // 退出登录时停止下载任务
    private void handleLogoutEvent() {
        // Stops all downloads and frees the list adapter's icons without closing the activity.
        stopDownLoadTasks();
        // 释放资源
        if (mListAdapter != null) {
            mListAdapter.releaseIcons();
        }
    }

    /**
     * Needs mAppsList, mAppManager and mDownloader to be set first, which onCreate does. The
     * installed pager shows no pages until onGlobalLayout sets a page size, because getCount
     * returns 0 while itemsPerPage is 0.
     */
    private void initView() {
        // 初始化已安装应用列表
        mPager = (ViewPager) findViewById(R.id.installed_pager);
        mPager.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mPageAdapter = new InstalledPageAdapter(getSupportFragmentManager(), null);
        mPageAdapter.setItemClickListener(this);
        mPager.setAdapter(mPageAdapter);
        // Posting the first installed-tab refresh defers it to a later pass of the main thread's
        // message queue instead of running it inside onCreate.
        new Handler().post(new InstalledTabRefresher(this));

        this.mIndicator = (CirclePageIndicator) findViewById(R.id.installed_indicator);
        mIndicator.setViewPager(mPager);

        // 初始化所有应用列表
        mList = (ListView) findViewById(R.id.lv_apps_list);
        mListAdapter = new AppsListAdapter(this, mAppsList);
        mListAdapter.setListView(mList);
        mList.setAdapter(mListAdapter);
        mListAdapter.setItemActionListener(this);

        // 导航栏
        group = (RadioGroup) findViewById(R.id.rgp_tab_header);

        RadioButton allAppsBtn = (RadioButton) findViewById(R.id.rb_all);
        group.setOnCheckedChangeListener(new TabCheckedListener(this,allAppsBtn));

        RadioButton installedBtn = (RadioButton) findViewById(R.id.rb_installed);
       // The listener is attached before either button is checked, so the initial selection goes
       // through TabCheckedListener just as a user tap would.
       if (!AppManager.shouldShowAllApps(AppStoreActivity.this)) {
            installedBtn.setChecked(true);
        } else {
            allAppsBtn.setChecked(true);
        }

        // 刷新
        refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
        refreshableView.setListView(mList);
        mList.setOnTouchListener(refreshableView);
        refreshableView.setRefreshCallback(new AppListRefreshCallback(this), 0);


        this.initRdp();
    }

   /**
    * Wraps the session button image in a BadgeDrawable that starts hidden, then starts the
    * periodic counter refresh and wires the button's click listener.
    */
   private void initRdp(){
        Resources res = getResources();

        /* 初始化RDP按钮 */
        this.mRdpIconView = (ImageView) findViewById(R.id.btn_program_list);
        this.mRdpIconDrawable = new BadgeDrawable(
                AppStoreActivity.this,
                res.getDrawable(R.drawable.btn_session_home),
                res.getDrawable(R.drawable.redpoint));
        this.mRdpIconDrawable.setBadgeOffset(7, 7);
        this.mRdpIconDrawable.setBadgeVisible(false);

        this.mRdpIconView.setImageDrawable(this.mRdpIconDrawable);

        this.setupTimer();

        this.mRdpIconView.setOnClickListener(new OpenProgramListListener(this));
    }

    /**
     * Returns true when storage access is missing. On Android 11 and later this means all-files
     * access is not granted; on earlier versions it means WRITE_EXTERNAL_STORAGE is among the
     * denied permissions.
     */
    @SuppressLint("NewApi")
    private boolean isNeedPermission () {
        boolean permissionDenied;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionDenied = !Environment.isExternalStorageManager();
        } else {
            List requirePermissions = new ArrayList();
            requirePermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionDenied = !PermissionUtil.filterDeniedPermissions(requirePermissions, this).isEmpty();
        }

        return permissionDenied;
    }

 // 刷新已安装列表
    final void refreshInstalledTab(List apps) {
        // A null argument reloads the list from AppManager; otherwise the given list is shown. The
        // adapter is cleared first so repeated refreshes do not pile up duplicates, and both pager
        // and indicator are notified so the page count and dots follow the new size.
        mPageAdapter.clearItems();
        if (null == apps) {
            mPageAdapter.addItems(mAppManager.getInstalledApps());
        } else {
            mPageAdapter.addItems(apps);
        }
        mPageAdapter.notifyDataSetChanged();
        mIndicator.notifyDataSetChanged();
    }

    /**
     * Resets the remembered count to -1 and redraws the badge at once, then runs
     * RdpCounterTimerTask every 1000 ms after a 1000 ms delay on a Timer thread; onDestroy cancels
     * the timer.
     */
    private void setupTimer() {
        this.mLastSessionCount = -1;
        this.updateRdpCounter();

        this.mProgramCounterRefreshTimer = new Timer("Program Counter Refresh Timer");
        this.mProgramCounterRefreshTimer.schedule(new RdpCounterTimerTask(this), 1000, 1000);
    }
   
    /**
     * mShowing records the visible tab, which onAppListUpdate reads to choose between a red dot
     * and a list refresh.
     */
    final void showAllAppsTab() {
        View installedTab = findViewById(R.id.installed_apps_tab);
        View allAppsTab = findViewById(R.id.all_apps_tab);
        installedTab.setVisibility(View.GONE);
        allAppsTab.setVisibility(View.VISIBLE);
        mShowing = SHOW_ALLAPPS_TAB;
    }

    final void showInstalledTab() {
        View instaedTab = findViewById(R.id.installed_apps_tab);
        View allAppsTab = findViewById(R.id.all_apps_tab);
        allAppsTab.setVisibility(View.GONE);
        instaedTab.setVisibility(View.VISIBLE);
        mShowing = SHOW_INSTALLED_TAB;
    }

    

    // 退出时停止正在进行的下载任务
    private void stopDownLoadTasks() {
        // mDownloader is null only before onCreate assigns it.
        if (mDownloader != null) {
            mDownloader.stopAll();
        }
    }

   /**
    * Returns early when the session count equals mLastSessionCount. Otherwise a count of zero
    * hides the button and its badge, and any other count shows the button with that number, for
    * example 3 sessions show a badge of 3.
    */
   final void updateRdpCounter() {
        int sessionCount = RdpSessionManager.getInstance().countSessions();
        if (sessionCount == this.mLastSessionCount) {
            return;
        }

        /* 根据会话数量修改按钮样式 */
        if (sessionCount == 0) {
            this.mRdpIconDrawable.setBadgeVisible(false);
            this.mRdpIconView.setVisibility(View.INVISIBLE);
        } else {
            this.mRdpIconDrawable.setBadgeVisible(true);
            this.mRdpIconDrawable.setBadgeCount(sessionCount);
            this.mRdpIconView.setVisibility(View.VISIBLE);
        }
        this.mRdpIconView.invalidate();
    }

    /**
     * Only the topic "topic_logut" triggers an action; every other topic is only logged.
     */
    @EventReceiver
    public void handleEventBus(EventMessage message) {
        String topic = message.getType();
        Log.info(TAG, "handleEventBus topic: " + topic);
        if (topic.equals("topic_logut")) {
            handleLogoutEvent();
        }
    }

    /**
     * Called when the store list changes. If the all-apps tab is hidden and an update exists, a
     * red dot is put on the "all" tab button at half the drawable's minimum size (a 20x20 dot is
     * drawn at 10x10). The static flag lets the dot be set only once per process. If the all-apps
     * tab is visible, a pull refresh starts instead. The list adapter is notified in both cases.
     */
    @Override
    public void onAppListUpdate(AppListManager manager) {
        if (mShowing != SHOW_ALLAPPS_TAB) {
            // 有更新应用时在“所有应用”按钮上显示红点
            if (mAppListManager.hasUpdate() && !appStoreRadioButtonHasShownReddot) {
                appStoreRadioButtonHasShownReddot = true;
                Drawable reddot = SFApplication.getAppContext().getResources().getDrawable(R.drawable.reddot);
                reddot.setBounds(0, 0, reddot.getMinimumWidth() / 2, reddot.getMinimumHeight() / 2);
                ((RadioButton) findViewById(R.id.rb_all)).setCompoundDrawables(null, null, reddot, null);
            }
        } else {
            refreshableView.startRefresh();
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * The removal callback's name carries a "package:" prefix, so "package:com.example" matches an
     * item whose package is "com.example". Only the first installed item (status 1) that matches
     * goes back to its previous status. The installed tab is always reloaded.
     */
    @Override
    public void onAppRemoved(String packageName) {
        Log.d(TAG, "removed: " + packageName);
        for (AppInfo app : (List<AppInfo>) mAppsList) {
            if (app.getStatus() == 1 && packageName.equals("package:" + app.getPackageName())) {
                app.setStatus(app.getPreviousStatus());
                mListAdapter.notifyDataSetChanged();
                break;
            }
        }
        refreshInstalledTab(null);
    }

    // 所有应用列表中Item按钮的点击事件响应函数
    @Override
    public void onClick(int position) {
        // Statuses 0, 2 and 6 start a download below. Status 1 launches the app and returns if the
        // launch succeeds. Status 3 cancels the running download. Status 4 installs the saved APK.
        // Any other status does nothing. After a failed launch or a cancel, the item returns to
        // its previous status and the previous status is cleared to -1.
        AppInfo app = (AppInfo) mListAdapter.getItem(position);
        int status = app.getStatus();
        if (status != 0 && status != 2 && status != 6) {
            switch (status) {
                case 1:
                    // 已安装：打开应用，失败时恢复之前的状态
                    if (mAppManager.launchApp(app.getPackageName())) {
                        return;
                    }
                    break;
                case 3:
                    // 下载中：取消下载
                    mDownloadList.remove(app.getDownloadId());
                    mDownloader.cancelDownload(app.getDownloadId());
                    app.setDownloadId(-1L);
                    break;
                case 4: {
                    String path = app.getApkPath();
                    Log.d(TAG, "installing.." + path);
                    mAppManager.installApk(path);
                    return;
                }
                default:
                    return;
            }
            app.setStatus(app.getPreviousStatus());
            app.setPreviousStatus(-1);
            mListAdapter.notifyDataSetChanged();
            return;
        }

        // 开始下载
        if (isNeedPermission()) {
            Log.info(TAG, "need Permission ");
            Intent intent = new Intent();
            intent.setAction("com.garsadex.action.NEEDPERMISSION");
            intent.putExtra("permission_message", getString(R.string.app_store_sd_permission_tip));
            sendBroadcast(intent);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(SFApplication.getAppContext().getResources().getString(R.string.network_notify));
        builder.setMessage(SFApplication.getAppContext().getResources().getString(R.string.network_notify_msg));
        builder.setCancelable(false);
        // Without a network only a toast is shown. On a non-Wi-Fi network the user must confirm
        // first, and DownloadStartListener handles the confirmed start. On Wi-Fi the download
        // starts at once.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast toast = Toast.makeText(this, R.string.connect_error_network, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 17, 17);
            toast.show();
            return;
        }
        if (!NetworkUtils.isWifiConnected()) {
            builder.setPositiveButton(R.string.ok, new DownloadStartListener(this, app));
            builder.setNegativeButton(R.string.cancel, new DialogDismissListener(this));
            builder.show();
            return;
        }
        long downloadId = mDownloader.download(app.getDownloadUrl());
        Log.d(TAG, "downloadId: " + downloadId);
        app.setDownloadId(downloadId);
        // The current status is saved before it is set to 3 (downloading), so a cancel or a failed
        // download can restore it.
        app.setPreviousStatus(app.getStatus());
        app.setStatus(3);
        app.setProgress(0.0F);
        mDownloadList.put(downloadId, app);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Order matters: the listeners are set before requestAppList, so its update reaches this
     * activity, and mAppsList is fetched before initView hands it to the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appstore);

        mDownloader = new AppDownloader();
        mDownloader.setListener(this);

        mAppManager = new AppManager(this);
        mAppManager.setInstallListener(this);
        mAppManager.register();

        mAppListManager = AppListManager.getInstance();
        mAppsList =mAppListManager.getAppList();
        mAppListManager.setListener(this);

        initView();
        mAppListManager.requestAppList();
        EventBusHelper.getInstance().register(this);
    }

    /**
     * Cancelling and purging the timer stops counter updates after the views are gone. Releasing
     * the AppListManager instance means the next onCreate gets a fresh one from getInstance.
     */
    @Override
    protected void onDestroy() {
        mAppManager.unregister();

        // 停止可能存在的下载任务
        mDownloader.stopAll();
        if (mProgramCounterRefreshTimer != null) {
            mProgramCounterRefreshTimer.cancel();
            mProgramCounterRefreshTimer.purge();
            mProgramCounterRefreshTimer = null;
        }

        AppListManager.releaseInstance();
        EventBusHelper.getInstance().unregister(this);
        super.onDestroy();
    }

    // 下载完成回调
    @Override
    public void onDownloadComplete(long downloadId, String path) {
        // A null path means the download failed and the item returns to its previous status.
        // Otherwise the item becomes status 4, keeps the APK path for a later tap and starts
        // installing. Either way the id leaves mDownloadList, so later callbacks for it are
        // ignored.
        Log.d(TAG, "download complete: " + downloadId);
        AppInfo app = mDownloadList.get(downloadId);
        if (null != app) {
            if (null != path) {
                app.setStatus(4);
                Log.d(TAG, "installing.." + path);
                app.setApkPath(path);
                mAppManager.installApk(path);
            } else {
                Log.d(TAG, "download failed: " + downloadId);
                app.setStatus(app.getPreviousStatus());
            }
            // 不管可能的下载失败，从下载列表移除
            mDownloadList.remove(downloadId);
            mListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Layout passes can report a zero size, which gives 0 items per page. The listener stays
     * attached until a positive page size is computed, and is then removed so the page size is set
     * only once.
     */
    @Override
    public void onGlobalLayout() {
        int maxItems = InstalledFragment.getMaxItemsPerPage(this, mPager
                .getMeasuredWidth(), mPager.getMeasuredHeight());
        Log.d(TAG, "Max items per page: " + maxItems);
        if (maxItems > 0) {
            mPageAdapter.setItemsPerPage(maxItems);
            mPageAdapter.notifyDataSetChanged();
            mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * An item matches only when both the package name (after the "package:" prefix) and the
     * installed signature agree. The matched item becomes status 1 (installed), and the installed
     * tab is reloaded either way.
     */
    @Override
    public void onInstallComplete(String packageName) {
       Log.d(TAG, "installed:" + packageName);
        
        // 已安装完成
        for (int i = 0; i< mListAdapter.getCount(); ++i) {
            AppInfo listApp =(AppInfo) mListAdapter.getItem(i);
            String pkg = listApp.getPackageName();
            // App匹配光靠包名还不够，还要识别签名是否正确
            if (packageName.equals("package:" + pkg)
                    && listApp.getSignature().equals(mAppManager.getSignature(pkg))) {
                listApp.setStatus(1);
                mListAdapter.notifyDataSetChanged();
                break;
            }
        }
        refreshInstalledTab(null);

    }

    // 已安装Tab的Item点击事件响应函数
    @Override
    public void onItemClick(final InstalledApp item) {
        mAppManager.launchApp(item.packageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // 下载中
    @Override
    public void onProgressUpdate(long id, long current, long total) {
        // Progress is stored as a fraction; for example 512 of 2048 bytes gives 0.25. Only the
        // changed row is updated through updateItemProgress.
        Log.d(TAG, id + ": " + current + "/" + total);
        AppInfo app = mDownloadList.get(id);
        if (app != null) {
            app.setProgress((float) current / total);
            mListAdapter.updateItemProgress(app);
        }
    }

    /**
     * Clears the activity title each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setTitle(null);
    }
}
