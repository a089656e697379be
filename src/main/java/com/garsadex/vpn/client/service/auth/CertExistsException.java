package com.garsadex.vpn.client.service.auth;

/**
 * A certificate file of the same name is already stored.
 */
public class CertExistsException extends Exception
{
}
