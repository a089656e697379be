package com.garsadex.vpn.client.service.event.logout;

/**
 * Posted sticky on the event bus when the session must end; the logged-in screen that receives it
 * logs out.
 */
public class StickyLogoutEvent {
}
