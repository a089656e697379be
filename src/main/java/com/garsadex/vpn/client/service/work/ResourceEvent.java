package com.garsadex.vpn.client.service.work;

/**
 * What changed, as the TaskScheduler tells its listeners.
 */
public enum ResourceEvent {
	/** The work component the client runs in was removed. */
	EVENT_UNINSTALL,
	/** The user logged in to the work component changed. */
	EVENT_LOGIN_CHANGED,
	/** The kind of component the client runs as changed. */
	EVENT_EC_MODEL_CHANGED,
	/** The resource list was loaded again. */
	EVENT_RES_CHANGED
}
