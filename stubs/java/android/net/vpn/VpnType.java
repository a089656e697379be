// Stand-in for android.net.vpn.VpnType of the old Android VPN API, which today's Android no
// longer has.
package android.net.vpn;

/**
 * The kinds of VPN profile.
 */
public enum VpnType {
    PPTP, L2TP, L2TP_IPSEC_PSK, L2TP_IPSEC
}
