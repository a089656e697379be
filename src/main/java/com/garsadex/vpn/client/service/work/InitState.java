package com.garsadex.vpn.client.service.work;

/**
 * The loading of the main screen: not started yet, or running.
 */
public enum InitState {
	INIT_START,
	INIT_RUNNING
}
