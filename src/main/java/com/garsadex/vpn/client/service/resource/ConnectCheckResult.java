package com.garsadex.vpn.client.service.resource;

/**
 * Result of BaseResource.resolveAccess for an address and port typed for a resource.
 */
public class ConnectCheckResult {
    private boolean hostUnmatched;
    private boolean denied;
    private boolean allowed;

    public void setHostUnmatched(boolean hostUnmatched) {
        this.hostUnmatched = hostUnmatched;
    }

    public void setDenied(boolean denied) {
        this.denied = denied;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean isAllowed() {
        return allowed;
    }

    /**
     * True when the address is in none of the resource's ranges; false when it is, and only the
     * port is refused.
     */
    public boolean isAddressDenied() {
        return hostUnmatched;
    }
}
