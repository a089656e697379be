/*
 * Callback TaskScheduler invokes on the main thread for each resource event.
 */
package com.garsadex.vpn.client.service.work;

public interface ResourceListener {

	void onResourceEvent(ResourceEvent event);
}
