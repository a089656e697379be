package com.garsadex.vpn.client.service.config;

/**
 * One resource with single sign-on: the account used for it, and whether it is ticked in the
 * batch edit of the SSO settings list.
 */
public class SsoItem {
    /** Resource id on the gateway, sent back when the account is changed. */
    public String id;
    public String rcName;
    public String account;
    public boolean selected;

    public SsoItem(String id, String rcName, String account) {
        this.id = id;
        this.rcName = rcName;
        this.account = account;
    }
}
