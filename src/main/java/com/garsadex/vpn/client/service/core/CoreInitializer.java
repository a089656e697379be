package com.garsadex.vpn.client.service.core;

import android.app.Application;

import com.garsadex.vpn.client.service.work.ActivityTracker;

/**
 * Sets up the core at application start: the activity tracking exit relies on.
 */
public class CoreInitializer {

	public static void init(Application application) {
		application.registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
	}
}
