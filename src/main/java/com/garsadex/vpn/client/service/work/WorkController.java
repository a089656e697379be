package com.garsadex.vpn.client.service.work;

import android.content.Context;

import com.garsadex.vpn.client.service.bus.BusProvider;

/**
 * Runs the client as a work component (only when ClientTypeHolder says it is one): starts the
 * TaskScheduler and keeps the work state while the launch screen is in front.
 */
public class WorkController {

	private static WorkController instance = null;

	private final Context context;

	private WorkController(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized WorkController getInstance(Context context) {
		if (instance == null) {
			instance = new WorkController(context);
		}
		return instance;
	}

	public void start() {
		TaskScheduler.getInstance(context).start();
	}

	public void setActive(boolean active) {
		BusProvider.getInstance().getWorkStateManager().setState(active ? WorkState.ACTIVE : WorkState.NONE);
	}

	public void release() {
		synchronized (WorkController.class) {
			instance = null;
		}
	}
}
