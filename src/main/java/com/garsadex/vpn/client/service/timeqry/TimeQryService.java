package com.garsadex.vpn.client.service.timeqry;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.xml.XmlMapParser;
import com.garsadex.vpn.client.service.work.ServiceWorker;

import java.util.Map;

/**
 * Watches the session while the user is logged in: asks the gateway now and then whether the
 * session is still online, and counts the connected time and the traffic since it began. When the
 * gateway says the session is over, the "com.garsadex.vpn" broadcast with msgType 1 tells the
 * logged-in screen to log out.
 * <p>
 * The gateway's answer to POST /por/timeqry.csp (with the session cookie TWFID) is
 * {@code <TimeQry><Result>1</Result></TimeQry>} while the session is online, 0 when it is over.
 */
public class TimeQryService extends Service {

	private static final String TAG = "TimeQryService";
	private static final String QUERY_PATH = "/por/timeqry.csp";
	private static final String ACTION_STOP = "com.garsadex.action.ACTION_STOP_TIMEQRY";
	/** Between two queries in the foreground, and while the status screen shows the state. */
	private static final long QUERY_INTERVAL = 30000;
	private static final long STATUS_QUERY_INTERVAL = 5000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final TimeQueryBinder binder = new TimeQueryBinder(this);

	private boolean enabled = false;
	private boolean foreground = true;
	private boolean statusQuery = false;
	private volatile int status = 0;
	private long startTime = 0;
	private long rxStart = 0;
	private long txStart = 0;

	private final Runnable queryTask = new Runnable() {
		@Override
		public void run() {
			if (!enabled) {
				return;
			}
			ServiceWorker.post(new Runnable() {
				@Override
				public void run() {
					query();
				}
			});
			scheduleQuery();
		}
	};

	private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.info(TAG, "stop time query");
			stopSelf();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		startTime = SystemClock.elapsedRealtime();
		rxStart = android.net.TrafficStats.getUidRxBytes(Process.myUid());
		txStart = android.net.TrafficStats.getUidTxBytes(Process.myUid());
		Boolean loggedOut = (Boolean) SettingsStore.getInstance().get("twfid.logout", true);
		status = loggedOut.booleanValue() ? 0 : 1;
		LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setEnabled(true);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		enabled = false;
		handler.removeCallbacks(queryTask);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
		super.onDestroy();
	}

	/**
	 * Turns the session queries on or off.
	 */
	public void setEnabled(boolean enable) {
		if (enabled == enable) {
			return;
		}
		enabled = enable;
		handler.removeCallbacks(queryTask);
		if (enable) {
			handler.post(queryTask);
		}
	}

	/**
	 * In the foreground the gateway is asked at once and then regularly; in the background not at
	 * all.
	 */
	public void setActive(boolean active) {
		foreground = active;
		handler.removeCallbacks(queryTask);
		if (active && enabled) {
			handler.post(queryTask);
		}
	}

	/**
	 * While on (the status screen is shown), the gateway is asked more often.
	 */
	public void setStatusQuery(boolean query) {
		statusQuery = query;
		handler.removeCallbacks(queryTask);
		if (enabled && foreground) {
			handler.post(queryTask);
		}
	}

	/** 1 while the session is online, else 0. */
	public int getStatus() {
		return status;
	}

	/** Milliseconds since the session began, 0 when it is not online. */
	public long getConnectedTime() {
		return status == 1 ? SystemClock.elapsedRealtime() - startTime : 0;
	}

	public TrafficStats getTrafficStats() {
		long rx = android.net.TrafficStats.getUidRxBytes(Process.myUid());
		long tx = android.net.TrafficStats.getUidTxBytes(Process.myUid());
		return new TrafficStats(Math.max(0, rx - rxStart), Math.max(0, tx - txStart));
	}

	private void scheduleQuery() {
		if (enabled && foreground) {
			handler.postDelayed(queryTask, statusQuery ? STATUS_QUERY_INTERVAL : QUERY_INTERVAL);
		}
	}

	private void query() {
		SettingsStore settings = SettingsStore.getInstance();
		Object host = settings.get("global_host");
		if (host == null) {
			return;
		}
		HttpConnect conn = new HttpConnect();
		conn.addRequestHeader("Cookie", "TWFID=" + settings.get("twfid.twfid"));
		String reply;
		try {
			reply = conn.requestStringWithURL(host + QUERY_PATH, null, "POST", "");
		} catch (Exception e) {
			Log.warn(TAG, "time query fail", e);
			return;
		}
		Map map = XmlMapParser.parse(reply);
		Object info = map == null ? null : map.get("TimeQry");
		if (!(info instanceof Map)) {
			Log.warn(TAG, "unknown time query reply");
			return;
		}
		Object result = ((Map) info).get("Result");
		if (result != null && "0".equals(result.toString().trim()) && status == 1) {
			status = 0;
			Log.info(TAG, "session is over, ask to logout");
			Intent intent = new Intent("com.garsadex.vpn");
			intent.setPackage(getPackageName());
			intent.putExtra("msgType", 1);
			sendBroadcast(intent);
		} else if (result != null && "1".equals(result.toString().trim())) {
			status = 1;
		}
	}
}
