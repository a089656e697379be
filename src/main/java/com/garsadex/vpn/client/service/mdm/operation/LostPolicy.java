/*
 * Treats the device as lost when it has not connected for a configured number of days, and then
 * locks the screen or restores factory settings. The last time the device was connected is kept in
 * "lost.mark" under the files directory as "yyyy-MM-dd HH:mm:ss" text, so it survives restarts;
 * the first start writes the current time. A receiver for connect-status broadcasts and a
 * single-thread scheduled timer both only post messages to MyHandler, so the checks run on the
 * handler's thread. Each new connection resets the mark, rearms the timer and unlocks a device
 * that this policy had locked. onUpdatePolicy reads the check switch, timeout and action, then
 * arms the timer.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.mdm.NetworkThread;
import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.plist.PlistNumber;
import com.garsadex.vpn.client.service.utils.plist.PlistObject;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LostPolicy implements IMdmPolicy
{
    public static final String  ACTION_MDM_CONNECTED = "com.garsadex.vpn.client.service.intent.action.MDM_CONNECTED";
    
    // plist key
    private static final String KEY_LOST_CHECK       = "LostCheck";
    private static final String KEY_LOST_TIMEOUT     = "LostTimeout";
    private static final String KEY_LOST_OPERATION   = "LostOperation";
    
    // plist value
    private static final int    VALUE_DISABLE_CHECK  = 0;
    private static final int    VALUE_ENABLE_CHECK   = 1;
    private static int          VALUE_LOCK           = 0;
    private static int          VALUE_ERASE          = 1;
    
    /**
     * Message codes that MyHandler dispatches to onConnectStatusChanged and onCheckTimer.
     */
    private static final int    MSG_CONNECT_STATUS_CHANGED = 1;
    private static final int    MSG_CHECK_TIMER      = 2;
    
    enum LostOperation
    {
        LOCK,
        ERASE
    }
    
    private static final String TAG         = "LostPolicy";
    
    private Context             mContext;
    private MdmPolicyManager    mParent;
    
    // lost check state
    private boolean             mEnableCheck;
    /**
     * Measured in days; with 0 the deadline equals the last connect time, so an enabled check
     * treats the device as lost almost at once.
     */
    private long                mLostTimeoutDays;
    LostOperation               mLostOperation;
    
    /**
     * Set only when this policy locked the screen, so a reconnect undoes only its own lock.
     */
    private boolean             mDeviceLocked      = false;
    
    /**
     * The pending timer task; setLostTimer cancels it before scheduling a new one.
     */
    private ScheduledFuture     mTask;
    private Date                mLostTime;
    private ScheduledExecutorService mTimer;
    
    SimpleDateFormat            mDateFormat;
    private String              mLostTimemarkFileName;
    private static final String LOST_TIMEMARK_FILE_NAME = "lost.mark";
    
    @Override
    public void onStart(Context context, MdmPolicyManager parent)
    {
        mContext = context;
        mParent = parent;
        
        // lost policy defaults
        mEnableCheck = false;
        mLostTimeoutDays = 0;
        mLostOperation = LostOperation.LOCK;
        // The Handler binds to the looper of the thread that calls onStart, which must have one.
        mHandler = new MyHandler(this);
        mTimer = Executors.newSingleThreadScheduledExecutor();
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        mLostTimemarkFileName = new File(mContext.getFilesDir(),
                LOST_TIMEMARK_FILE_NAME).getAbsolutePath();
        
        // A missing or unreadable mark gives null, and counting then starts from this start.
        mLostTime = getLostTimemark();
        
        if (mLostTime == null)
        {
            mLostTime = new Date();
            saveLostTimermark(mLostTime);
        }
        
        Log.info(TAG, "lostTime " + mLostTime.toString());
        
        // Register broadcast receiver for connect status changes
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garsadex.vpn.client.service.intent.action.CONNECT_STATUS");
        // apps targeting Android 14 must say whether a runtime receiver is exported
        if (Build.VERSION.SDK_INT >= 33)
            mContext.registerReceiver(mConnectStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(mConnectStatusReceiver, filter);
    }
    
    @Override
    public boolean onUpdatePolicy(PlistDict policy, boolean firstPolicy)
    {
        // Lost policy.
        PlistNumber val = (PlistNumber) policy
                .get(KEY_LOST_CHECK, new PlistObject[]
                {
                    MdmPolicyManager.NS_INVALID_NUM
                });
                
        if (val.intValue() == VALUE_ENABLE_CHECK)
            mEnableCheck = true;
        else
            mEnableCheck = false;
            
        val = (PlistNumber) policy.get(KEY_LOST_TIMEOUT,
                new PlistObject[]
                {
                    MdmPolicyManager.NS_INVALID_NUM
                });
        mLostTimeoutDays = val.longValue();
        
        val = (PlistNumber) policy.get(KEY_LOST_OPERATION,
                new PlistObject[]
                {
                    MdmPolicyManager.NS_INVALID_NUM
                });
        // 0 means lock; any other value, including a missing key, selects erase.
        mLostOperation = val.intValue() == VALUE_LOCK ? LostOperation.LOCK
                : LostOperation.ERASE;
                
        // The timer is armed before the admin check, so it runs even when this method returns
        // false.
        setLostTimer();
        
        // Be sure we have admin rights to do MDM operations
        if (mEnableCheck && mLostOperation == LostOperation.ERASE
                && !MdmPolicyManager.isAdminActive())
        {
            Log.error(TAG, "MDM Admin required");
            return false;
        }
        
        return true;
    }
    
    @Override
    public void onStop()
    {
        // Pending messages are dropped first, then the receiver is unregistered and the timer
        // executor is shut down.
        mHandler.removeCallbacksAndMessages(null);
        mContext.unregisterReceiver(mConnectStatusReceiver);
        mTimer.shutdown();
    }
    
    @Override
    public void onClear()
    {
        onStop();
        
    }
    
    /**
     * Example: a timeout of 3 days is 3*24*60*60*1000 = 259,200,000 ms. The device counts as lost
     * once that much time has passed since the last connection.
     */
    final void onCheckTimer()
    {
        // The timer fires once and is not rescheduled here; the next check is armed by
        // setLostTimer after a connect or a policy update.
        if (!mEnableCheck)
            return;
            
        long time = new Date().getTime();
        // Uses >= while setLostTimer uses <, so reaching the deadline exactly counts as lost here.
        if (time - mLostTime.getTime() >= mLostTimeoutDays * 24 * 60 * 60 * 1000)
        {
            onDeviceLost();
        }
    }
    
    /**
     * A disconnect does nothing, and the deadline keeps running from the last connect time.
     */
    final void onConnectStatusChanged()
    {
        if (NetworkThread.getInstance().isConnected())
        {
            mLostTime = new Date();
            saveLostTimermark(mLostTime);
            setLostTimer();
            
            if (mDeviceLocked)
            {
                Log.info(TAG, "device state changed(LOST to UNLOST)");
                // Code 2 matches the lockScreen(2) call in onDeviceLost.
                mParent.unLockScreen(2);
                mDeviceLocked = false;
            }
        }
    }
    
    /**
     * Lock keeps the device recoverable and is undone on the next connect; any other action goes
     * straight to restoreFactory.
     */
    private void onDeviceLost()
    {
        if (mLostOperation == LostOperation.LOCK)
        {
            mParent.lockScreen(2);
            mDeviceLocked = true;
        }
        else
        {
            MdmOperation.restoreFactory(null);
        }
    }
    
    /**
     * Parsing uses mDateFormat, so the file must hold the same pattern that saveLostTimermark
     * writes.
     */
    private Date getLostTimemark()
    {
        try
        {
            File markFile = new File(mLostTimemarkFileName);
            if (markFile.exists())
            {
                String content = MdmConfig.loadFile(mLostTimemarkFileName);
                return mDateFormat.parse(content);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return null;
    }
    
    private void saveLostTimermark(Date date)
    {
        String content = mDateFormat.format(date);
        MdmConfig.saveFile(mLostTimemarkFileName, content);
    }
    
    /**
     * Example: last connected at time T with a 3-day timeout puts the deadline at T + 259,200,000
     * ms. One day after T, the interval is 172,800,000 ms. A deadline already passed acts at once
     * without scheduling.
     */
    private void setLostTimer()
    {
        if (!mEnableCheck)
            return;
            
        long lastTime = mLostTime.getTime();
        long currentTime = new Date().getTime();
        long expired = lastTime + mLostTimeoutDays * 24 * 60 * 60 * 1000;
        
        if (expired < currentTime)
        {
            onDeviceLost();
        }
        else
        {
            long interval = expired - currentTime;
            
            if (mTask != null)
            {
                mTask.cancel(false);
            }
            
            // The executor thread only posts a message, so onCheckTimer runs on the handler's
            // thread like the other state changes.
            mTask = mTimer.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    mHandler.sendMessage(mHandler
                            .obtainMessage(MSG_CHECK_TIMER));
                }
            }, interval, TimeUnit.MILLISECONDS);
        }
    }
    
    MyHandler                   mHandler;
    /**
     * The intent is not read; onConnectStatusChanged asks NetworkThread for the current state
     * instead.
     */
    private BroadcastReceiver   mConnectStatusReceiver = new BroadcastReceiver()
                                                       {
                                                           
                                                           @Override
                                                           public void onReceive(
                                                                   Context context,
                                                                   Intent intent)
                                                           {
                                                               mHandler.sendMessage(mHandler.obtainMessage(
                                                                       MSG_CONNECT_STATUS_CHANGED));
                                                           }
                                                           
                                                       };
                                                       
    /**
     * Static with a weak reference, so queued messages don't keep the policy object alive; once it
     * has been collected, messages are ignored.
     */
    private static class MyHandler extends Handler
    {
        WeakReference<LostPolicy> mLostPolicy = null;
        
        public MyHandler(LostPolicy policy)
        {
            mLostPolicy = new WeakReference<LostPolicy>(policy);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            LostPolicy thizz = mLostPolicy.get();
            if (thizz == null)
                return;
                
            switch (msg.what)
            {
                case MSG_CONNECT_STATUS_CHANGED:
                    thizz.onConnectStatusChanged();
                    break;
                case MSG_CHECK_TIMER:
                    thizz.onCheckTimer();
                    break;
            }
        }
    }
}
