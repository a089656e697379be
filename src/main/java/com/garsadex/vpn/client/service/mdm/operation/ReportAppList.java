/*
 * Builds and sends the device's installed-app report in answer to one server command. start()
 * fetches the PackageManager, or sends an "Error" response for the command UUID if there is none,
 * and otherwise runs GetPackageInfoTask in the background. The task records each installed
 * package, marks system apps and those AppPolicy judges illegal under the local policy, and asks
 * by reflection for each package's sizes. It waits up to three seconds for the size callbacks and
 * then sends an "Acknowledged" response holding the list. The map of app records is shared between
 * the task thread and the callbacks and is guarded by locking on the map itself; a pending-request
 * counter opens the wait once it reaches zero.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.ConditionVariable;

import com.garsadex.vpn.client.service.mdm.PlistHelper;
import com.garsadex.vpn.client.service.utils.plist.PlistArray;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportAppList {

    private static final String TAG = "ReportAppList";

    private Context mContext;

    String mCommandUUID;

    /**
     * Set in start() before the task is executed; the task reads it from its background thread, so
     * start() is the only valid entry point.
     */
    PackageManager mPM;

    public ReportAppList(Context context, String commandUUID) {
        mContext = context;
        mCommandUUID = commandUUID;
    }

    /**
     * State is created in onPreExecute, filled in doInBackground and the size observers, then
     * turned into the response by report().
     */
    class GetPackageInfoTask extends AsyncTask<Void, Integer, Void> {

        private static final int WAIT_MILLIS = 3000;

        /**
         * Keyed by package name, so each package appears once; written by doInBackground and by
         * observer callbacks that can run on other threads.
         */
        HashMap mLocalAppList;
        AtomicInteger mRequestCount;
        ConditionVariable mWait;

        private Method mGetPackageSizeInfo;

        protected Void doInBackground(Void... params) {
            try {
                // If the lookup fails the field stays null, no size requests are made, and every
                // entry is reported without sizes.
                mGetPackageSizeInfo = mPM.getClass().getMethod("getPackageSizeInfo",
                        new Class[] { String.class, IPackageStatsObserver.class });
            } catch (Exception e) {
                Log.e(TAG, "reflect getPackageSizeInfo method fail", e.getCause());
            }

            PlistDict localPolicy = MdmPolicyManager
                    .loadLocalPolicy(MdmPolicyManager.policyFileName);
            ArrayList appList = AppPolicy.loadAppList(localPolicy);

            boolean isBlack = AppPolicy.isBlackList(localPolicy);

            List<PackageInfo> packages = mPM.getInstalledPackages(0);
            // The count is set to the full total before any request goes out, so an early callback
            // cannot reach zero too soon; with 3 packages, callbacks take it to 2, 1, then 0, and
            // only the last opens the wait.
            mRequestCount.set(packages.size());
            for (PackageInfo pkg : packages) {
                AppInfo info = new AppInfo();
                info.appName = pkg.applicationInfo.loadLabel(mPM).toString();
                info.packageName = pkg.packageName;
                info.versionName = pkg.versionName;
                info.isSystemApp = (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                // Uses the policy's app list, read as a blacklist or a whitelist according to
                // isBlack.
                info.invalid = AppPolicy.isAppIllegal(mContext, info, isBlack, appList);
                synchronized (mLocalAppList) {
                    mLocalAppList.put(pkg.packageName, info);
                }
                // Without the size method no callback comes, and the wait below runs out.
                try {
                    if (mGetPackageSizeInfo != null) {
                        mGetPackageSizeInfo.invoke(mPM, pkg.packageName, new PackageSizeObserver(this));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "request package size fail: " + pkg.packageName, e.getCause());
                }
            }

            // Waits until the last callback opens the wait or 3000 ms pass; either way the report
            // is sent. With no installed packages no callback ever comes, so it waits the full 3 s
            // and then sends an empty list.
            if (!mWait.block(WAIT_MILLIS)) {
                Log.e(TAG, "request package size info fail, pending request count:"
                        + mRequestCount.get());
            } else {
                Log.i(TAG, "request pacakge size info success");
            }

            report();

            return null;
        }

        private void report() {
            PlistDict dict = PlistHelper.makeBaseResponse(mCommandUUID, "Acknowledged");

            int i = 0;
            // Sized to the map, so there is one plist entry per distinct package name.
            PlistDict[] apps = new PlistDict[mLocalAppList.size()];

            for (Map.Entry<String, AppInfo> entry : (Set<Map.Entry<String, AppInfo>>)mLocalAppList.entrySet()) {
                AppInfo info = entry.getValue();
                
                apps[i] = new PlistDict();
                PlistDict tmp = apps[i++];
                tmp.put(KEY_NAME, info.appName);
                tmp.put(KEY_INDETIFIER, info.packageName);
                tmp.put(KEY_VERSION, info.versionName);
                tmp.put(KEY_BUNDLE_SIZE, info.appSize);
                tmp.put(KEY_DYNAMIC_SIZE, info.dataSize);
                
                // Status is a bit mask: a system app that is also illegal gets 2 | 1 = 3, an
                // ordinary allowed app gets 0.
                int flag = 0;
                if (info.isSystemApp) {
                    flag |= FLAG_SYSTEM_APP;
                }
                
                if (info.invalid) {
                    flag |= FLAG_ILLEGAL_APP;
                }
                
                tmp.put(KEY_STATUS, flag);
            }
            
            dict.put("InstalledApplicationList", new PlistArray(apps));

            MdmPolicyManager.sendResponse(dict);
        }

        @Override
        protected void onPreExecute() {
            // AsyncTask runs this before doInBackground, so all three objects exist before any
            // request or callback can touch them.
            mRequestCount = new AtomicInteger();
            mLocalAppList = new HashMap();
            mWait = new ConditionVariable(false);
        }

        class PackageSizeObserver extends IPackageStatsObserver.Stub {

            final GetPackageInfoTask task;

            private PackageSizeObserver(GetPackageInfoTask task) {
                this.task = task;
            }

            @Override
            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                if (succeeded) {
                    synchronized (task.mLocalAppList) {
                        AppInfo info = (AppInfo) task.mLocalAppList.get(pStats.packageName);
                        if (info != null) {
                            info.appSize = pStats.codeSize;
                            // Dynamic size counts cache as data: 10 MB of data plus 2 MB of cache
                            // is reported as 12 MB.
                            info.dataSize = pStats.dataSize + pStats.cacheSize;
                        }
                    }
                }

                // Runs even when the request failed, so failures still count toward reaching zero.
                if (task.mRequestCount.decrementAndGet() <= 0) {
                    task.mWait.open();
                }
            }
        }

    }

    private void reportFail() {
        MdmPolicyManager.sendResponse(PlistHelper.makeBaseResponse(mCommandUUID, "Error"));
    }

    public void start() {
        mPM = mContext.getPackageManager();
        if (mPM == null) {
            Log.e(TAG, "get PackageManager fail");
            reportFail();
            return;
        }

        new GetPackageInfoTask().execute();
    }

    private static final String KEY_NAME = "Name";
    private static final String KEY_INDETIFIER = "Identifier";
    private static final String KEY_VERSION = "Version";
    private static final String KEY_BUNDLE_SIZE = "BundleSize";
    private static final String KEY_DYNAMIC_SIZE = "DynamicSize";
    private static final String KEY_STATUS = "Status";

    private static final int FLAG_SYSTEM_APP = 2;
    private static final int FLAG_ILLEGAL_APP = 1;

}
