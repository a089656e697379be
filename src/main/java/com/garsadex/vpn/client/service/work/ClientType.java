package com.garsadex.vpn.client.service.work;

/**
 * The kind of client: the ordinary phone client, or the VDI client (desktop-only gateways).
 */
public enum ClientType {
	NORMAL,
	VDI
}
