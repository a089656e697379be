// Stand-in for android.net.vpn.VpnState of the old Android VPN API, which today's Android no
// longer has.
package android.net.vpn;

/**
 * The states of a VPN connection.
 */
public enum VpnState {
    CONNECTING, DISCONNECTING, CANCELLED, CONNECTED, IDLE, UNUSABLE, UNKNOWN
}
