package com.garsadex.vpn.client.service.state;

import com.garsadex.vpn.client.service.work.InitState;
import com.garsadex.vpn.client.service.work.ResourceStateHolder;
import com.garsadex.vpn.client.service.work.WorkState;

/**
 * Holds the state of the main screen's loading and the client's work mode for the process; the
 * screens read it through BusProvider.
 */
public class WorkStateManager {

	private final ResourceStateHolder state = new ResourceStateHolder();
	private WorkState workState = WorkState.NONE;

	public synchronized ResourceStateHolder getState() {
		return state;
	}

	public synchronized void setInitState(InitState initState) {
		state.initState = initState;
	}

	public synchronized void setState(WorkState workState) {
		this.workState = workState;
	}
}
