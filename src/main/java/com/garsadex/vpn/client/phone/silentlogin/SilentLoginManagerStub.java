/*
 * Server-side base for ISilentLoginManager. Subclasses implement login(), and onTransact
 * dispatches incoming binder calls to it. asInterface gives clients the local object when there is
 * one, otherwise a SilentLoginManagerProxy.
 */
package com.garsadex.vpn.client.phone.silentlogin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 应用静默登录管理接口的实现
 */
public abstract class SilentLoginManagerStub extends Binder implements
		ISilentLoginManager {
	static final String DESCRIPTOR = "com.garsadex.vpn.client.phone.keeplive.startup.ISilentLoginManager";
	static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 0;

	public static ISilentLoginManager asInterface(IBinder obj) {
		if (obj == null) {
			return null;
		}
		// A binder from the same process returns the local object, so calls skip parceling.
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (iin != null && iin instanceof ISilentLoginManager) {
			return (ISilentLoginManager) iin;
		}
		return new SilentLoginManagerProxy(obj);
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString(DESCRIPTOR);
			return true;
		case TRANSACTION_login:
			// Rejects calls whose token does not match DESCRIPTOR, the string the proxy writes.
			data.enforceInterface(DESCRIPTOR);
			this.login();
			// Written after login() returns, so the proxy's readException sees success.
			reply.writeNoException();
			return true;
		}
		return super.onTransact(code, data, reply, flags);
	}
}
