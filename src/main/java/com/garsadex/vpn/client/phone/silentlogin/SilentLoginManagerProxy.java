/*
 * Client-side proxy for a remote ISilentLoginManager. login() writes the interface token, sends
 * the login transaction through the binder, and rethrows any exception that the remote side
 * reported.
 */
package com.garsadex.vpn.client.phone.silentlogin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 应用静默登录管理接口的代理
 */
class SilentLoginManagerProxy implements ISilentLoginManager {

	SilentLoginManagerProxy(IBinder remote) {
		mRemote = remote;
	}

	@Override
	public IBinder asBinder() {
		return mRemote;
	}

	@Override
	public void login() throws RemoteException {

		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(SilentLoginManagerStub.DESCRIPTOR);

			mRemote.transact(SilentLoginManagerStub.TRANSACTION_login, data,
					reply, 0);
			reply.readException();
		} finally {
			// Both parcels are recycled even when transact throws.
			reply.recycle();
			data.recycle();
		}
	}

	private IBinder mRemote;
}
