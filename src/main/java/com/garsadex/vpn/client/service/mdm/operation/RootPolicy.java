/*
 * Applies the root-check policy and reports the device's root status. Every policy update first
 * sends an unsolicited "notify" alert whose root_type is "1" if RootChecker finds an su binary and
 * "0" otherwise. The RootCheck value then chooses what happens: 1 runs the check with the
 * RootOperation action, and 0 clears it by unlocking the screen. Under the check, a device with su
 * has its screen locked (operation 0) or is erased when the MDM admin is active (operation 1).
 * onStart must run first, because the lock and unlock calls go through the parent manager it
 * stores.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.content.Context;

import com.garsadex.vpn.client.phone.utils.RootChecker;
import com.garsadex.vpn.client.service.mdm.PlistHelper;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.plist.PlistInteger;
import com.garsadex.vpn.client.service.utils.logger.Log;

public class RootPolicy implements IMdmPolicy {

    private static final String KEY_ROOT_CHECK = "RootCheck";

    private static final String KEY_ROOT_OPERATION = "RootOperation";

    private static final String KEY_ROOT_TYPE = "root_type";

    private static final int VALUE_DO_CHECK = 1;

    private static final int VALUE_DONT_CHECK = 0;

    private static final int VALUE_ERASE_DEVICE = 1;

    private static final int VALUE_LOCK_DEVICE = 0;

    private static final String VALUE_NOT_ROOTED = "0";

    private static final String VALUE_ROOTED = "1";

    private Context mContext;
    private MdmPolicyManager mParent;
    
    private static final String TAG = "RootPolicy";

    @Override
    public void onStart(Context context, MdmPolicyManager parent) {
        mContext = context;
        mParent = parent;
    }

    @Override
    public boolean onUpdatePolicy(PlistDict policy, boolean attachMessage) {
        reportRootStatus();
        
        boolean ret = false;
        // A RootCheck value other than 1 or 0 leaves ret false, so the update reports failure.
        switch (((PlistInteger)policy.get(KEY_ROOT_CHECK, MdmPolicyManager.NS_INVALID_NUM)).intValue()) {
        case VALUE_DO_CHECK:
            ret = doRootCheck(((PlistInteger)policy.get(KEY_ROOT_OPERATION, MdmPolicyManager.NS_INVALID_NUM)).intValue());
            break;
        case VALUE_DONT_CHECK:
            undoRootCheck();
            ret = true;
        }
        
        return ret;
    }

    @Override
    public void onClear() {
        onStop();
    }
    
    @Override
    public void onStop() {
        undoRootCheck();
    }
    
    /**
     * Returns true when no su binary is found, as there is nothing to act on; returns false for an
     * unknown operation, or for erase while the admin is not active.
     */
    private boolean doRootCheck(int rootOperation) {
        boolean ret = false;

        if (!RootChecker.hasSuBinary()) {
            return true;
        }
        
        switch (rootOperation) {
        case VALUE_LOCK_DEVICE:
            Log.i(TAG, "lock rooted device");
            ret = true;
            mParent.lockScreen(1);
            break;
        case VALUE_ERASE_DEVICE:
            Log.i(TAG,"erase rooted device");
            // Without an active device admin nothing is erased and the method returns false.
            if (MdmPolicyManager.isAdminActive()) {
                mParent.unLockScreen(1);
                
                MdmOperation.restoreFactory(null);
                ret = true;
            } else {
                Log.e(TAG, "MDM Admin required");
            }
            break;
        default:
            Log.e(TAG, "unknown root operation:" + rootOperation);
        }

        return ret;
    }

    private void reportRootStatus() {
        // The command UUID is empty because this alert answers no server command.
        PlistDict resDict = PlistHelper.makeBaseResponse("", "Acknowledged");
        resDict.put("request_type",
                        "notify");
        
        if (RootChecker.hasSuBinary()) {
            resDict.put(KEY_ROOT_TYPE, VALUE_ROOTED);
        } else {
            resDict.put(KEY_ROOT_TYPE, VALUE_NOT_ROOTED);
        }
        
        MdmPolicyManager.sendAlertResponse(resDict);
    }

    /**
     * Unlocks regardless of whether a lock was ever applied; it is also the stop and clear path.
     */
    public void undoRootCheck() {
        mParent.unLockScreen(1);
    }

}
