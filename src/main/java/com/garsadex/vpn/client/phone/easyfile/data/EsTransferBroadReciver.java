/*
 * Handles three broadcast actions: transfer messages go to the registered ResultListener,
 * connectivity changes are checked against the Wi-Fi setting, and the capacity action is ignored.
 * One shared instance is kept through getInstance and dropped by release, which also clears the
 * listener, context and dialog it holds. On a connectivity change the delivered context is saved
 * and then used by checkNetworkAllowed and showNoWifiDialog. When a connected network is not
 * Wi-Fi, checking is on and some transfer has status 0 or 1, every task is paused and the user is
 * asked whether to continue.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.settings.SettingsStore;

import java.util.ArrayList;

public class EsTransferBroadReciver extends BroadcastReceiver {

	/**
	 * getInstance and release are both synchronized on the class, so creating and clearing the
	 * shared instance cannot interleave.
	 */
	private static EsTransferBroadReciver instance;
	Context context;
	private int networkType;
	private int networkSubtype;
	private String networkSuffix;// 2G、3G
	boolean mayTransfer = true;
	private Dialog noWifiDialog = null;
	private ResultListener listener;

	private EsTransferBroadReciver() {

	}

	public synchronized static EsTransferBroadReciver getInstance() {
		if (instance == null) {
			instance = new EsTransferBroadReciver();
		}
		return instance;
	}

	/**
	 * After release, the next getInstance call builds a fresh receiver with no listener or
	 * context.
	 */
	public synchronized static void release() {
		if (instance != null) {
			instance.clearReferences();
		}
		instance = null;
	}

	/**
	 * A transfer counts as active when its status is at most 1; with no list, or in offline mode,
	 * none is active.
	 */
	private boolean hasActiveTransfer() {

		ArrayList<ESFile> transfers = SettingsStore.getInstance().getTransferFiles();
		if (transfers == null || SettingsStore.getInstance().isOffline())
			return false;
		for (int i = 0; i < transfers.size(); i++) {
			if (transfers.get(i).getEsTransferTask().getStatus() <= 1) {
				return true;
			}
		}
		return false;
	}

	private void clearReferences() {
		listener = null;
		context = null;
		noWifiDialog = null;
	}
	/**
	 * @param listener 接收传输消息的监听器
	 */
	public void setListener(ResultListener listener) {
		// A null argument is ignored, so the listener can be replaced here but only removed by
		// release.
		if (listener != null) {
			this.listener = listener;
		}
	}
	/**
	 * 检查网络
	 * 
	 */
	protected boolean checkNetworkAllowed() {
		// Returns false only when a connected network is not Wi-Fi and EsUtil.getConfig returns 1
		// for check_wifi; Wi-Fi, checking turned off and no connection all return true.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetInfo != null && activeNetInfo.isConnected()) {

			networkSuffix = "";
			networkType = activeNetInfo.getType();
			networkSubtype = activeNetInfo.getSubtype();

			if (networkType == ConnectivityManager.TYPE_WIFI) {
				mayTransfer = true;
				return true;
			} else {
                
				// The suffix is 2G for GPRS or EDGE and 3G for any other mobile subtype, so LTE
				// also gets 3G.
				networkSuffix = " (2G)";// GPRS
				if (networkSubtype != TelephonyManager.NETWORK_TYPE_GPRS && networkSubtype != TelephonyManager.NETWORK_TYPE_EDGE) {
					networkSuffix = " (3G)";
				}

				// 根据配置检查是否需要提示
				if (EsUtil.getConfig(context, "check_wifi", 1) == 1) {
					return false;
				} else {
					mayTransfer = true;
					return true;
				}
			}

		} else {// 提示无法连接网络

			// With no connection a toast is shown unless offline, and true is returned so no Wi-Fi
			// prompt follows.
			if (!SettingsStore.getInstance().isOffline()) {
				Toast toast = Toast.makeText(context, R.string.connect_failed, Toast.LENGTH_SHORT);
				toast.show();
			}
			return true;
		}

	}
	/**
	 * 提示用户当前非WiFi环境，继续或取消传输文件
	 */
	protected void showNoWifiDialog() {
		// Returning while the dialog is showing stops repeated connectivity broadcasts from
		// stacking prompts or pausing tasks again.
		if (noWifiDialog != null && noWifiDialog.isShowing()) {
			return;
		}
		// Tasks are paused before asking, and the dialog cannot be cancelled, so the user has to
		// pick continue or stop.
		TransferFM.getInstance().initContext(context).pauseAllTask();

		LayoutInflater factory = LayoutInflater.from(context);
		View view = factory.inflate(R.layout.welcome_nowifi_dialog, null);
		final CheckBox noMoreHints = (CheckBox) view.findViewById(R.id.welcome_nowifi_chkNoMoreHints);
		TextView textView = (TextView) view.findViewById(R.id.welcome_nowifi_text);
		textView.setText(R.string.check_file_transfer);

		noWifiDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.info)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(R.string.tool_continue, new WifiCheckResumeListener(this, noMoreHints))
				.setNegativeButton(R.string.tool_stop, new WifiCheckCancelListener(this, noMoreHints)).create();

		noWifiDialog.show();
	}
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null) {
			return;
		}

		if (intent.getAction().equals("com.garsadex.efs.transfer")) {
			// 传输消息

			if (listener != null) {
				listener.onResult(intent);
			}
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// 网络状态变化

			this.context = context; // save the context

			// Check if we should check the network type.
			if (!checkNetworkAllowed()) {
				// Prompt the user if the network isn't WiFi environment and he
				// set to be able to check.
				if (mayTransfer && hasActiveTransfer()) {
					showNoWifiDialog();
				}
			}

		} else if (intent.getAction().equals("com.garsadex.capacity.fill")) {
			// 容量广播，不做处理
		}

	}

}
