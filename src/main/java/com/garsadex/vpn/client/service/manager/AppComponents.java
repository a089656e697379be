package com.garsadex.vpn.client.service.manager;

import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * The app's process-wide parts set up before anything else: an uncaught exception is written to
 * the client's log before the process ends as it would have.
 */
public class AppComponents {

	private static AppComponents instance = null;

	private boolean initialized = false;

	public static synchronized AppComponents getInstance() {
		if (instance == null) {
			instance = new AppComponents();
		}
		return instance;
	}

	public synchronized void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.error("SFApplication", "uncaught exception in thread " + thread.getName(), ex);
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}
}
