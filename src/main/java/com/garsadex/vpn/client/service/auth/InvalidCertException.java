package com.garsadex.vpn.client.service.auth;

/**
 * The PKCS#12 store holds no usable X.509 certificate (or no CN user name).
 */
public class InvalidCertException extends Exception
{
}
