package com.garsadex.vpn.client.phone.silentlogin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garsadex.vpn.client.phone.AutoLoginOrigin;
import com.garsadex.vpn.client.phone.AutologinActivity;
import com.garsadex.vpn.client.phone.ConnectActivity;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;

/**
 * 静默登录服务: serves ISilentLoginManager to other apps. login() connects to the last gateway
 * and logs in with the saved account, as an auto-login from AutologinActivity does.
 */
public class SilentLoginService extends Service
{
	private static final String TAG = "SilentLoginService";

	private final SilentLoginManagerStub binder = new SilentLoginManagerStub()
	{
		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public void login()
		{
			ArrayList addresses = SettingsStore.getInstance().getVpnAddressList();
			if (addresses.isEmpty())
			{
				Log.w(TAG, "silent login: no saved gateway address");
				return;
			}
			// The saved user name and password fill the login screen (pathUserName/pathPassword null).
			AutologinActivity.serverAddress = (String) addresses.get(0);
			AutologinActivity.pathUserName = null;
			AutologinActivity.pathPassword = null;
			AutologinActivity.loginCode = null;
			AutologinActivity.autoLogin = true;
			AutologinActivity.loginSource = AutoLoginOrigin.FromAuto;
			AutologinActivity.hasPendingLogin = true;

			Intent intent = new Intent(SilentLoginService.this, ConnectActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
