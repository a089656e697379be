// Stand-in for android.net.vpn.VpnProfile of the old Android VPN API, which today's Android no
// longer has.
package android.net.vpn;

/**
 * The settings of one VPN connection.
 */
public abstract class VpnProfile {
    private String name;
    private String id;
    private String serverName;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    public abstract VpnType getType();
}
