// Stand-in for android.net.vpn.PptpProfile of the old Android VPN API, which today's Android no
// longer has.
package android.net.vpn;

/**
 * A PPTP profile, with its MPPE encryption switch.
 */
public class PptpProfile extends VpnProfile {
    private boolean encryption = true;

    @Override
    public VpnType getType() {
        return VpnType.PPTP;
    }

    public void setEncryptionEnabled(boolean enabled) {
        encryption = enabled;
    }

    public boolean isEncryptionEnabled() {
        return encryption;
    }
}
