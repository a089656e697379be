// Stand-in for a USB key (a hardware token that holds the user's certificate and is unlocked
// with a PIN, read through its maker's library). No such device is attached here: no key is found.
package com.garsadex.vpn.usbkey;

public final class UsbKey
{
    private UsbKey()
    {
    }

    /** The key plugged into the phone, or null when there is none. */
    public static UsbKey find()
    {
        return null;
    }

    /** The certificate on the key (DER in Base64), unlocked with the PIN; null for a wrong PIN. */
    public String getCertificate(String pin)
    {
        return null;
    }
}
