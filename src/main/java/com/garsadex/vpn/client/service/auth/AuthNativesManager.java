package com.garsadex.vpn.client.service.auth;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Host lookups for the line selection.
 */
public class AuthNativesManager
{
    private static AuthNativesManager instance = null;

    public static synchronized AuthNativesManager getInstance()
    {
        if (instance == null)
            instance = new AuthNativesManager();
        return instance;
    }

    /** The first IPv4 address of the host, or null. */
    public String nGetAddressByHost(String host)
    {
        try
        {
            for (InetAddress address : InetAddress.getAllByName(host))
            {
                if (address instanceof Inet4Address)
                    return address.getHostAddress();
            }
        }
        catch (Exception e)
        {
            // Unresolved: the caller tries InetAddress itself.
        }
        return null;
    }
}
