package com.garsadex.vpn.client.service.resource;

/**
 * A resource kept on the device's own storage; visiting one needs storage access first.
 */
public abstract class LocalResource extends BaseResource {
}
