/*
 * Lazily creates, under the class lock, one process-wide holder for a single EventCenter and a
 * single WorkStateManager. Every caller of getInstance therefore shares the same two objects.
 */
package com.garsadex.vpn.client.service.bus;

import com.garsadex.vpn.client.service.state.WorkStateManager;

/**
 * The app-wide event center and work state.
 */
public class BusProvider {

	private static BusProvider instance = null;

	private final EventCenter eventCenter = new EventCenter();
	private final WorkStateManager workStateManager = new WorkStateManager();

	public static synchronized BusProvider getInstance() {
		if (instance == null) {
			instance = new BusProvider();
		}
		return instance;
	}

	public EventCenter getEventCenter() {
		return eventCenter;
	}

	public WorkStateManager getWorkStateManager() {
		return workStateManager;
	}
}
