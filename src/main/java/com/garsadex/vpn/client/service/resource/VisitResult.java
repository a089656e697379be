package com.garsadex.vpn.client.service.resource;

/**
 * Outcome of BaseResource.visit: success when the visit was handed on, failure when it was
 * refused.
 */
public enum VisitResult {
    success, failure
}
