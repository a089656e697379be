package com.garsadex.vpn.client.service.work;

/**
 * The state of the main screen's loading, as the WorkStateManager keeps it.
 */
public class ResourceStateHolder {

	public InitState initState = InitState.INIT_START;

	public ComponentTypeState typeState = ComponentTypeState.UNCHANGED;
}
