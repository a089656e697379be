package com.garsadex.vpn.client.service.mdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives the device's policy status as the server reports it. level is the password format
 * (MdmManager.PASSWORD_FORMAT_*), latestTime the last connection in milliseconds.
 */
public interface IPolicyStatusCallback extends IInterface
{
    void reportPolicyStatus(boolean deviceInvalid, boolean isRooted, boolean appInvalid, int level, long latestTime) throws RemoteException;

    /**
     * Local-side binder, as the AIDL compiler generates it. Callbacks are passed as objects,
     * so the service must run in the caller's process.
     */
    public static abstract class Stub extends Binder implements IPolicyStatusCallback
    {
        private static final String DESCRIPTOR = "com.garsadex.vpn.client.service.mdm.IPolicyStatusCallback";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
