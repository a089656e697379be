package com.garsadex.vpn.client.service.work;

/**
 * What kind of client this is and how it runs. This build is the ordinary phone client running on
 * its own: it is not embedded in a work (aWork/EMM) component, so the component modes are off,
 * the tunnel is not shared with such a component, and logout, login settings and device
 * management stay the client's own.
 */
public class ClientTypeHolder {

	private static ClientTypeHolder instance = null;

	private final ClientType clientType = ClientType.NORMAL;

	public static synchronized ClientTypeHolder getInstance() {
		if (instance == null) {
			instance = new ClientTypeHolder();
		}
		return instance;
	}

	public void release() {
		synchronized (ClientTypeHolder.class) {
			instance = null;
		}
	}

	public ClientType getClientType() {
		return clientType;
	}

	/** Runs as a component of the work app (aWork). */
	public boolean isAWorkClient() {
		return false;
	}

	public boolean isEnabled() {
		return isAWorkClient();
	}

	public boolean isComponentModel() {
		return isAWorkClient();
	}

	public boolean isWorkMode() {
		return isAWorkClient();
	}

	/** Embedded in the work app, which owns the tunnel service. */
	public boolean isEmbedded() {
		return isAWorkClient();
	}

	/** Managed as an EMM component. */
	public boolean isEmm() {
		return false;
	}

	/** Shares the tunnel of the EMM component; logout is the component's. */
	public boolean isShareTunnelMode() {
		return isEmm();
	}

	public boolean isRestrictedClient() {
		return isEmm();
	}

	public boolean isManaged() {
		return isEmm();
	}

	/** Device management is done by the component, not by this client. */
	public boolean isMdmDisabled() {
		return isEmm();
	}
}
