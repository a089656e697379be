package com.garsadex.vpn.client.service.bus;

import de.greenrobot.event.EventBus;

/**
 * The event bus the service posts to and the screens subscribe to (sticky events such as
 * StickyLogoutEvent reach a screen that registers later).
 */
public class EventCenter {

	public EventBus getEventBus() {
		return EventBus.getDefault();
	}
}
