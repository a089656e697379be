package com.garsadex.vpn.client.service.mdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Interface of the binder MdmService hands out (MdmManager): notices, unread count and policy
 * status.
 */
public interface IMdmManager extends IInterface
{
    /** The stored notices, as MdmNotifyItem, newest first. */
    List getNotifyItems() throws RemoteException;

    int getUnread() throws RemoteException;

    void setNotifyItemRead(int id) throws RemoteException;

    void registerNewNotifyCallback(IMdmNewNotifyCallback callback) throws RemoteException;

    void unregisterNewNotifyCallback(IMdmNewNotifyCallback callback) throws RemoteException;

    void registerUnreadCallback(IMdmUnreadCallback callback) throws RemoteException;

    void unregisterUnreadCallback(IMdmUnreadCallback callback) throws RemoteException;

    /** Also asks the server for the policy status; false when the request could not be sent. */
    boolean registerPolicyStatusCallback(IPolicyStatusCallback callback) throws RemoteException;

    void unregisterPolicyStatusCallback(IPolicyStatusCallback callback) throws RemoteException;

    /**
     * Local-side binder, as the AIDL compiler generates it. asInterface hands back the object
     * itself, so the service must run in the caller's process.
     */
    public static abstract class Stub extends Binder implements IMdmManager
    {
        private static final String DESCRIPTOR = "com.garsadex.vpn.client.service.mdm.IMdmManager";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder or one of another interface.
         */
        public static IMdmManager asInterface(IBinder obj)
        {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMdmManager)
                return (IMdmManager) iin;
            return null;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
