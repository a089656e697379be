package com.garsadex.vpn.client.service.work;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's activities that are created and not yet destroyed, oldest first, so that exit
 * can finish them all.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

	private static ActivityTracker instance = null;

	private final ArrayList<Activity> activities = new ArrayList<Activity>();

	public static synchronized ActivityTracker getInstance() {
		if (instance == null) {
			instance = new ActivityTracker();
		}
		return instance;
	}

	/** A copy of the live activities. */
	public synchronized List getActivities() {
		return new ArrayList<Activity>(activities);
	}

	@Override
	public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		activities.add(activity);
	}

	@Override
	public synchronized void onActivityDestroyed(Activity activity) {
		activities.remove(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
