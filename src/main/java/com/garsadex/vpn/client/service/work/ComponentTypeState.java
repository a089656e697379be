package com.garsadex.vpn.client.service.work;

/**
 * Whether the kind of component the client runs as changed since the main screen was loaded.
 */
public enum ComponentTypeState {
	UNCHANGED,
	CHANGED
}
