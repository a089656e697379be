package com.garsadex.vpn.client.service.work;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * The background thread of the service layer: gateway requests the TaskScheduler makes run on it,
 * one after the other.
 */
public class ServiceWorker {

	private static HandlerThread thread = null;
	private static Handler handler = null;

	public static synchronized void init(Context context) {
		if (thread != null) {
			return;
		}
		thread = new HandlerThread("ServiceWorker");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	public static synchronized void post(Runnable task) {
		if (handler == null) {
			init(null);
		}
		handler.post(task);
	}
}
