/*
 * Lifecycle that each MDM policy implements: started with a context and its manager, updated with
 * policy dictionaries, then stopped or cleared.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.content.Context;

import com.garsadex.vpn.client.service.utils.plist.PlistDict;

public interface IMdmPolicy
{
    void onStart(Context context, MdmPolicyManager parent);
    
    boolean onUpdatePolicy(PlistDict policy, boolean force);
    
    void onStop();
    
    void onClear();
}
