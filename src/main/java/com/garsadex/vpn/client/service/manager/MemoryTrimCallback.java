package com.garsadex.vpn.client.service.manager;

/**
 * Told when the system asks the app to trim its memory.
 */
public interface MemoryTrimCallback {

	void onTrimMemory(int level);
}
