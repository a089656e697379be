/*
 * Covers the whole screen with an overlay window until every lock reason is cleared. init prepares
 * the window manager, the inflated lock view and full-screen layout parameters; lock and unLock
 * then add or remove that single view. mLocked records whether the view is attached, so repeated
 * calls do nothing.
 */
package com.garsadex.vpn.client.phone.mdm;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.garsadex.vpn.client.phone.R;

public class ScreenLock
{
    private WindowManager mWindowManager;
    private View mLockView;
    private LayoutParams mLayoutParams;
    private boolean mLocked = false;
    /** Reasons the screen is locked for, one bit each: 1 root, 2 lost, 4 device lock command. */
    private int mLockLevels = 0;

    public ScreenLock(Context context)
    {
        init(context);
    }

    /**
     * Locks for one reason; the screen stays locked until every reason is unlocked.
     */
    public void lockScreen(int level)
    {
        mLockLevels |= level;
        lock();
    }

    public void unLockScreen(int level)
    {
        // Only the given bits are cleared, so other reasons stay set: with levels 1 and 2 the mask
        // is 3; unlocking 2 leaves 1 and the overlay stays until 1 is unlocked too.
        mLockLevels &= ~level;
        if (mLockLevels == 0)
        {
            unLock();
        }
    }
    
    public void init(Context context)
    {
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mLockView = LayoutInflater.from(context).inflate(R.layout.mdm_screen_lock, null);
        mLayoutParams = new LayoutParams();
        mLayoutParams.width = LayoutParams.MATCH_PARENT;
        mLayoutParams.height = LayoutParams.MATCH_PARENT;
        // These flags let the overlay appear above the keyguard and span the entire display,
        // including the status bar area.
        mLayoutParams.flags = LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // since Android 8 an app's overlay must be an application overlay
        mLayoutParams.type = Build.VERSION.SDK_INT >= 26 ? LayoutParams.TYPE_APPLICATION_OVERLAY
                : LayoutParams.TYPE_SYSTEM_OVERLAY;
    }

    public void lock()
    {
        // WindowManager throws if a view that is already attached is added again, so this check
        // makes repeated lock calls harmless.
        if (!mLocked)
        {
            mWindowManager.addView(mLockView, mLayoutParams);
            mLocked = true;
        }
    }

    /**
     * Called directly, this removes the overlay whatever reason bits are still set in mLockLevels.
     */
    public void unLock()
    {
        if (mLocked)
        {
            mWindowManager.removeView(mLockView);
            mLocked = false;
        }
    }

}
