package com.garsadex.vpn.client.service.timeqry;

import android.os.Binder;

/**
 * What a screen bound to the TimeQryService gets: the service itself (same process).
 */
public class TimeQueryBinder extends Binder {

	private final TimeQryService service;

	TimeQueryBinder(TimeQryService service) {
		this.service = service;
	}

	public TimeQryService getService() {
		return service;
	}
}
