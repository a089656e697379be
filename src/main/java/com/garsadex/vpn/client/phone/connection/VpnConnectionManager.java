/*
 * Singleton that drives a PPTP VPN profile through the platform VpnManager. Connect, disconnect
 * and status queries each bind the VPN service with a one-shot ServiceConnection that makes one
 * remote call and unbinds. Results come back only as connectivity broadcasts, which
 * ConnectivityReceiver turns into listener callbacks and stored state between attach() and
 * detach(). Server, username, password and encryption should be set before connect(), because the
 * connect callback reads them from these fields.
 */
package com.garsadex.vpn.client.phone.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.vpn.PptpProfile;
import android.net.vpn.VpnManager;
import android.net.vpn.VpnProfile;
import android.net.vpn.VpnState;
import android.net.vpn.VpnType;
import android.os.ConditionVariable;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * VPN链接管理
 * 通过内核提供的接口链接PPTP服务
 * 创建sslvpn profile在VpnType.PPTP
 * 并且加密设置为打开状态
 * 如果涉及PPTP的操作，或者说查询VPN链接的状态，可以使用该类
 */
public class VpnConnectionManager {
	static final String TAG = "b";
	private static VpnConnectionManager instance = null;

	/**
	 * Each ServiceConnection uses this context to unbind itself; it is held for the singleton's
	 * lifetime.
	 */
	Context context = null;
	//VpnProfile，通过VpnManager访问内核接口
	VpnProfile profile = null;
	//内核接口管理
	VpnManager vpnManager = null;
	//用户名
	String username = null;
	//密码
	String password = null;
	//当前VPN链接状态
	VpnState state = null;
	//VPN链接错误
	int error = 0;
	//状态监听器
	ConnectionListener listener = null;
	//链接状态检测
	StatusChecker statusChecker = null;

	/**
	 * The receiver acts only after attach() adds it; it reads and writes this manager's
	 * state and listener.
	 */
	BroadcastReceiver receiver = new ConnectivityReceiver(this);

	/**
	 * @ignore
	 * 新建sslvpn的VpnProfile
	 */
	private VpnConnectionManager(Context context) {
		this.context = context;

		vpnManager = new VpnManager(context);
		// The profile is created as PPTP, which is what makes the PptpProfile casts in this class
		// hold.
		profile = vpnManager.createVpnProfile(VpnType.PPTP, false);
		profile.setName("SSLVPN");
		profile.setId("{0D817347-3D14-44AA-AB57-D912AE90AE69}");
		((PptpProfile) profile).setEncryptionEnabled(true);
		// Starting at IDLE means the first broadcast with any other state reaches the listener.
		state = VpnState.IDLE;
		error = 0;

		statusChecker = new StatusChecker(this);
	}

	/**
	 * @return 该类实例，该类為单例的
	 */
	public static synchronized VpnConnectionManager getInstance() {
		if (instance == null) {
			// Built once from the application context; later calls return this same object.
			instance = new VpnConnectionManager(SFApplication.getAppContext());
		}
		return instance;
	}

	/**
	 * @ignore
	 * 查询VPN链接状态，服务1秒内无响应时广播IDLE状态
	 */
	final void resetConnectivity() {
		ConditionVariable opened = new ConditionVariable();
		// Closed so that block() waits until StatusServiceConnection opens it.
		opened.close();

		ServiceConnection c = new StatusServiceConnection(this, opened);
		// If binding fails, nothing is broadcast and the stored state stays as it was.
		if (vpnManager.bindVpnService(c)) {
			// block returns false when 1000 ms pass without the binding completing; the IDLE
			// broadcast then moves listeners off the old state.
			if (!opened.block(1000)) {
				// VpnService was dead
				vpnManager.broadcastConnectivity(profile.getName(),
						VpnState.IDLE);
			}
		}
	}

	/**
	 * @param listener 状态变更监听器
	 * 当VPN链接状态变更时，通过回调改变状态指示
	 */
	public void setListener(ConnectionListener listener) {
		synchronized (this) {
			// Uses the same lock as ConnectivityReceiver, so the listener is never replaced while
			// a callback is running.
			this.listener = listener;
		}
	}

	/**
	 * @param addr PPTP服务地址
	 */
	public void setServerName(String addr) {
		profile.setServerName(addr);
	}

	/**
	 * @param enable PPTP中MPPE加密设置
	 */
	public void setEncryption(boolean enable) {
		((PptpProfile) profile).setEncryptionEnabled(enable);
	}

	/**
	 * @return 返回VPN链接状态
	 */
	public VpnState getState() {
		// Holds the last state stored by ConnectivityReceiver; it stays IDLE until attach() has
		// been called and a broadcast for this profile arrives.
		return state;
	}

	/**
	 * @param username 用户名
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * 检查VPN链接状态，本函数为异步调用
	 */
	public void refresh() {
		StatusCheckThread thread = new StatusCheckThread(this);
		// Returns at once; the outcome reaches the listener as a broadcast.
		thread.start();
	}

	/**
	 * @param password 密码
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 开始VPN链接
	 */
	public void connect() {
		vpnManager.startVpnService();

		// The password is masked in the log, while the profile, server and username are written
		// out.
		Log.d(TAG, String.format(
				"connect profile:%s service:%s username:%s password:%s.",
				profile, profile.getServerName(), username, "******"));

		ServiceConnection c = new ConnectServiceConnection(this);

		if (!vpnManager.bindVpnService(c)) {
			// When binding fails, the status query runs on the calling thread and can block for up
			// to one second.
			resetConnectivity();
		}
	}

	/**
	 * 结束VPN链接
	 */
	public void disconnect() {
		Log.d(TAG, "disconnect pptp.");
		ServiceConnection c = new DisconnectServiceConnection(this);

		if (!vpnManager.bindVpnService(c)) {
			resetConnectivity();
		}
	}

	/**
	 * 注册BroadcastReceiver
	 */
	public void attach() {
		// Until this runs, no broadcast updates getState() or reaches the listener; detach()
		// undoes it.
		vpnManager.registerConnectivityReceiver(receiver);
		Log.d(TAG, "Boardcast receiver registerd: " + receiver.toString());
	}

	/**
	 * 注销BroadcastReceiver
	 */
	public void detach() {
		vpnManager.unregisterConnectivityReceiver(receiver);
		Log.d(TAG, "Boardcast receiver unregisterd: " + receiver.toString());
	}
}
