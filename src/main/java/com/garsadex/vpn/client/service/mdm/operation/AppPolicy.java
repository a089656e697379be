/*
 * Enforces an app black or white list that the MDM policy delivers as a flags number under
 * "AppPolicy" and a list of name fragments under "AppList". onStart starts a handler loop that
 * checks the foreground task once a second. When an illegal app is on top and blocking is on, the
 * loop launches the AppLock activity over it; it broadcasts ACTION_CLOSE_APPLOCK once the app
 * beneath this app's own screen is allowed. onUpdatePolicy reloads the rules, rechecks every
 * cached app, may close the lock, and reports the result to the server. Package details come from
 * PackageManager and are cached by package name in mLocalAppMap as the loop meets them.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;

import com.garsadex.vpn.client.service.mdm.PlistHelper;
import com.garsadex.vpn.client.service.utils.plist.PlistArray;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.plist.PlistNumber;
import com.garsadex.vpn.client.service.utils.plist.PlistObject;
import com.garsadex.vpn.client.service.utils.plist.PlistString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppPolicy implements IMdmPolicy
{
    private static final String TAG = "AppPolicy";
    
    // plist key
    private static final String KEY_APPTYPE = "AppPolicy";
    /**
     * Array of strings; each one is lowercased and matched as a substring of app labels.
     */
    private static final String KEY_APPLIST = "AppList";
    
    // plist value
    private static final int VALUE_APP_WHITE_MASK = 0x01; // 1: 白名单; 0:
                                                          // 黑名单;
    private static final int VALUE_BLACK_FORBID_MASK = 0x02; // 1: 其余阻止; 0:
                                                             // 其余不控制;
    private static final int VALUE_POLICY_ENABLE_MASK = 0x04; // 1: 启用applist;
    
    public static final String EXTRAS_KEY_LOCK_PACKAGE = "AppPolicy.LockPackage";
    public static final String EXTRAS_KEY_LOCK_APP = "AppPolicy.LockApp";
    
    public static final String  ACTION_CLOSE_APPLOCK  = "com.garsadex.vpn.client.service.intent.action.CLOSE_APPLOCK";
    
    static boolean              addApp = true;
    
    // app policy state
    private boolean             mBlack;
    /**
     * When false, blockApp does nothing and checkLocalAppList closes any open lock.
     */
    private boolean             mBlock;
    /**
     * Stays null if the AppLock class can't be found, and then blockApp never launches anything.
     */
    private Class               mAppLockCls;
    /**
     * Lowercase name fragments from the policy; it stays empty while bit 2 of the flags is clear.
     */
    private ArrayList           mAppList;
    
    Handler                     mHandler;
    private PackageManager      mPM;
    /**
     * Maps a package name to its AppInfo; only getCachedAppInfo adds entries, so checkLocalAppList
     * only sees apps that have been on top.
     */
    private HashMap             mLocalAppMap;
    
    private Context             mContext;
    
    /**
     * The app that blockApp last launched the lock for; closeAppLock and checkLocalAppList read
     * it.
     */
    private AppInfo             mLockedAppInfo;
    
    @Override
    public void onStart(Context context, MdmPolicyManager parent)
    {
        mContext = context;
        // App policy.
        mBlack = true;
        mBlock = true;
        mAppList = new ArrayList();
        mHandler = new Handler();
        mLocalAppMap = new HashMap();
        mLockedAppInfo = new AppInfo();
        mPM = mContext.getPackageManager();
        initLocalAppMap();
        
        try
        {
            // The lock activity is looked up by the app's own package name plus ".mdm.AppLock"; on
            // failure the stack trace is printed and the field stays null.
            mAppLockCls = Class.forName(mContext.getPackageName()
                    + ".mdm.AppLock");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // The first check runs as soon as the handler's looper gets to it; mMonitorTimer then
        // reposts itself.
        mHandler.post(mMonitorTimer);
    }
    
    @Override
    public boolean onUpdatePolicy(PlistDict dict, boolean firstPolicy)
    {
        // A missing AppPolicy entry reads as 0: blacklist, no blocking, list off.
        PlistNumber val = (PlistNumber) dict.get(KEY_APPTYPE,
                new PlistObject[] { PlistNumber.valueOf(0L) });
        int curFlags = val.intValue();
        mBlack = isBlackList(dict);
        if ((curFlags & VALUE_BLACK_FORBID_MASK) != 0)
        {
            mBlock = true;
        }
        else
        {
            mBlock = false;
        }
        // The list must be reloaded before checkLocalAppList, which judges the cached apps against
        // mBlack and mAppList.
        mAppList = loadAppList(dict);
        checkLocalAppList();
        return true;
    }
    
    @Override
    public void onStop()
    {
        // Removing every callback ends the once-a-second mMonitorTimer loop.
        mHandler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public void onClear()
    {
        onStop();
        
    }
    
    /**
     * Returns an empty list for null settings or when bit 2 of the flags is clear; otherwise it
     * returns the lowercased strings of the AppList array and skips entries that are not strings.
     */
    public static ArrayList loadAppList(PlistDict settings)
    {
        if (settings == null)
        {
            return new ArrayList();
        }
        
        PlistObject obj = settings.get(KEY_APPTYPE,
                new PlistObject[] { PlistNumber.valueOf(0L) });
        int curFlags = ((PlistNumber) obj).intValue();
        
        if ((curFlags & VALUE_POLICY_ENABLE_MASK) == 0)
        {
            return new ArrayList();
        }
        
        ArrayList appList = new ArrayList();
        obj = settings.get(KEY_APPLIST, new PlistObject[0]);
        PlistArray array = (PlistArray) obj;
        PlistObject[] appArray = array.getArray();
        for (PlistObject app : appArray)
        {
            if (app instanceof PlistString)
            {
                String val = ((PlistString) app).getContent();
                appList.add(val.toLowerCase());
            }
        }   
        
        return appList;
        
    }
    
    /**
     * Null settings count as a blacklist; otherwise bit 0 of the flags set means whitelist.
     */
    public static boolean isBlackList(PlistDict settings)
    {
        if (settings == null)
        {
            return true;
        }
        
        PlistObject obj = settings.get(KEY_APPTYPE,
                new PlistObject[] { PlistNumber.valueOf(0L) });
        int curFlags = ((PlistNumber) obj).intValue();
        
        if ((curFlags & VALUE_APP_WHITE_MASK) != 0)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Matching is a case-insensitive substring test on the app label, not the package name: the
     * entry "chat" matches the label "WeChat". An empty blacklist makes no app illegal. Under a
     * whitelist, system apps are always allowed, and an empty whitelist makes every other app
     * illegal. A null app, a null name and this app itself are never illegal.
     */
    public static boolean isAppIllegal(Context context, AppInfo app,
            boolean isBlack, List appList)
    {
        if (app == null || app.appName == null || app.packageName == null)
        {
            return false;
        }
        
        // skip itself
        if (app.packageName.equals(context.getPackageName()))
        {
            return false;
        }
        
        String curAppName = app.appName.toLowerCase();
        
        if (isBlack)
        {
            // check black list
            
            Iterator i = appList.iterator();
            while (i.hasNext())
            {
                String appName = (String) i.next();
                if (curAppName.contains(appName))
                {
                    return true;
                }
            }
            
            return false;
        }
        else
        {
            // skip system app
            if (app.isSystemApp)
            {
                return false;
            }
            
            // check white list
            
            Iterator i = appList.iterator();
            while (i.hasNext())
            {
                String appName = (String) i.next();
                if (curAppName.contains(appName))
                {
                    return false;
                }
            }
            
            return true;
        }
    }
    
    /**
     * The scan stops at the first illegal cached app, because only a yes or no result is reported.
     */
    private void checkLocalAppList()
    {
        boolean illegal = false;
        
        Iterator entries = mLocalAppMap.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry thisEntry = (Map.Entry) entries.next();
            AppInfo appInfo = (AppInfo) thisEntry.getValue();
            if (isAppIllegal(mContext, appInfo, mBlack, mAppList))
            {
                illegal = true;
                break;
            }
        }
        
        boolean needClosePrompt = false;
        // The lock closes when blocking is now off, or when the app it covers is no longer illegal
        // under the new rules.
        if (!mBlock
                || (mLockedAppInfo != null && !isAppIllegal(mContext,
                        mLockedAppInfo, mBlack, mAppList)))
        {
            needClosePrompt = true;
        }
        if (needClosePrompt)
        {
            closeAppLock();
        }
        
        // Reported after every policy update, whether or not the result changed.
        reportAppListStatus(illegal);
    }
    
    private void reportAppListStatus(boolean illegal)
    {
        // applist_status is "1" when some cached app is illegal and "0" otherwise, sent as a
        // notify request.
        PlistDict response = PlistHelper.makeBaseResponse("", "Acknowledged");
        response.put("request_type", "notify");
        response.put("applist_status", illegal ? "1" : "0");
        MdmPolicyManager.sendAlertResponse(response);
    }
    
    private Runnable mMonitorTimer = new Runnable()
                                   {
                                       @Override
                                       public void run()
                                       {
                                           // Reposting before the check keeps the loop running
                                           // every 1000 ms until onStop removes it.
                                           mHandler.postDelayed(this, 1000);
                                           checkTopActivity();
                                       }
                                   };
                                   
    final void checkTopActivity()
    {
        ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        
        List<RunningTaskInfo> tasks = am.getRunningTasks(2);
        
        // today's Android may list no task at all
        if (tasks == null || tasks.isEmpty())
        {
            return;
        }
        ComponentName topActivity = tasks.get(0).topActivity;
        
        // Null for a package PackageManager can't find; then isMySelf and isAppIllegal are both
        // false and the tick does nothing.
        AppInfo topApp = getCachedAppInfo(topActivity.getPackageName());
        // When this app is on top, usually because of its own lock screen, the decision depends on
        // the task just beneath it.
        if (!isMySelf(topApp))
        {
            // blockApp runs again on every tick while the illegal app stays on top.
            if (isAppIllegal(mContext, topApp, mBlack, mAppList))
            {
                blockApp(topApp);
            }
        }
        else
        {
            ComponentName prevActivity = null;
            
            if (tasks.size() > 1)
            {
                // check the second stack top
                RunningTaskInfo tsk = tasks.get(1);
                prevActivity = tsk.topActivity;
            }
            
            // With nothing beneath this app, there is no app left to cover.
            if (prevActivity == null)
            {
                closeAppLock();
                return;
            }
            
            AppInfo prevApp = getCachedAppInfo(prevActivity.getPackageName());
            // An illegal app beneath keeps the lock open; an allowed or unknown one closes it.
            if (!isAppIllegal(mContext, prevApp, mBlack, mAppList))
            {
                closeAppLock();
            }
        }
    }
    
    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context that is not
     * an activity. The extras carry the package and label of the blocked app.
     */
    private void blockApp(AppInfo appInfo)
    {
        if (!mBlock)
        {
            return;
        }
        
        if (mAppLockCls != null)
        {
            Intent it = new Intent(mContext, mAppLockCls);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            it.putExtra(EXTRAS_KEY_LOCK_PACKAGE, appInfo.packageName);
            it.putExtra(EXTRAS_KEY_LOCK_APP, appInfo.appName);
            
            mContext.startActivity(it);
            
            mLockedAppInfo = appInfo;
        }
        
    }
    
    /**
     * mLockedAppInfo is not cleared here, so the broadcast repeats on each tick for as long as the
     * close conditions hold.
     */
    private void closeAppLock()
    {
        if (mLockedAppInfo == null)
        {
            return;
        }
        Intent it = new Intent(ACTION_CLOSE_APPLOCK);
        it.putExtra(EXTRAS_KEY_LOCK_PACKAGE, mLockedAppInfo.packageName);
        it.putExtra(EXTRAS_KEY_LOCK_APP, mLockedAppInfo.appName);
        mContext.sendBroadcast(it);
    }
    
    private void initLocalAppMap()
    {
        mLocalAppMap.clear();
    }
    
    /**
     * Null results are not cached, so an unknown package is looked up again on every tick.
     */
    private AppInfo getCachedAppInfo(String packageName)
    {
        if (mLocalAppMap != null && mLocalAppMap.containsKey(packageName))
        {
            return (AppInfo) mLocalAppMap.get(packageName);
        }
        
        AppInfo newInfo = getAppInfo(packageName);
        
        if (mLocalAppMap != null && newInfo != null)
        {
            mLocalAppMap.put(packageName, newInfo);
        }
        
        return newInfo;
    }
    
    /**
     * The label comes from loadLabel, and the FLAG_SYSTEM bit decides isSystemApp; a package that
     * is not installed gives null after printing the stack trace.
     */
    private AppInfo getAppInfo(String packageName)
    {
        try
        {
            PackageInfo packageInfo = mPM.getPackageInfo(packageName, 0);
            AppInfo newAppInfo = new AppInfo();
            newAppInfo.appName = packageInfo.applicationInfo.loadLabel(mPM)
                    .toString();
            newAppInfo.packageName = packageInfo.packageName;
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
            {
                newAppInfo.isSystemApp = true;
            }
            else
            {
                newAppInfo.isSystemApp = false;
            }
            return newAppInfo;
        }
        catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * False for null, so a lookup that failed never counts as this app.
     */
    private boolean isMySelf(AppInfo appInfo)
    {
        if (appInfo != null && appInfo.packageName.equals(mContext.getPackageName()))
        {
            return true;
        }
        
        return false;
    }
}
