package com.garsadex.vpn.client.service.work;

/**
 * Whether the client's work component is active; NONE once the user exits.
 */
public enum WorkState {
	NONE,
	ACTIVE
}
