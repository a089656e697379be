package com.garsadex.vpn.client.phone.silentlogin;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 应用静默登录管理接口
 */
public interface ISilentLoginManager extends IInterface {
	/**
	 * 设置静默登录
	 * @throws RemoteException
	 */
	public void login() throws RemoteException;
}
