package com.garsadex.vpn.client.service.mdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told when a new MDM notice has been stored.
 */
public interface IMdmNewNotifyCallback extends IInterface
{
    void onNewNotify() throws RemoteException;

    /**
     * Local-side binder, as the AIDL compiler generates it. Callbacks are passed as objects,
     * so the service must run in the caller's process.
     */
    public static abstract class Stub extends Binder implements IMdmNewNotifyCallback
    {
        private static final String DESCRIPTOR = "com.garsadex.vpn.client.service.mdm.IMdmNewNotifyCallback";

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
