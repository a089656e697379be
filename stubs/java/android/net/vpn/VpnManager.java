// Stand-in for android.net.vpn.VpnManager of the old Android VPN API, which today's Android no
// longer has. There is no system VPN service behind it: bindVpnService reports that none can be
// bound, and the connectivity broadcasts are sent and received in this app as the old API did.
package android.net.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;

public class VpnManager {
    /** Action of the broadcast that reports a change of connection state. */
    public static final String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";
    public static final String BROADCAST_PROFILE_NAME = "profile_name";
    public static final String BROADCAST_CONNECTION_STATE = "connection_state";
    public static final String BROADCAST_ERROR_CODE = "err";

    private final Context context;

    public VpnManager(Context context) {
        this.context = context;
    }

    public VpnProfile createVpnProfile(VpnType type, boolean customized) {
        if (type != VpnType.PPTP) {
            throw new IllegalArgumentException("Unsupported VPN type: " + type);
        }
        return new PptpProfile();
    }

    /**
     * The old API started the system VPN service here; there is none to start.
     */
    public void startVpnService() {
    }

    /**
     * Returns false: no system VPN service exists to bind to.
     */
    public boolean bindVpnService(ServiceConnection c) {
        return false;
    }

    public void broadcastConnectivity(String profileName, VpnState state) {
        broadcastConnectivity(profileName, state, 0);
    }

    public void broadcastConnectivity(String profileName, VpnState state, int error) {
        Intent intent = new Intent(ACTION_VPN_CONNECTIVITY);
        intent.putExtra(BROADCAST_PROFILE_NAME, profileName);
        intent.putExtra(BROADCAST_CONNECTION_STATE, state);
        if (error != 0) {
            intent.putExtra(BROADCAST_ERROR_CODE, error);
        }
        context.sendBroadcast(intent);
    }

    public void registerConnectivityReceiver(BroadcastReceiver r) {
        IntentFilter filter = new IntentFilter(ACTION_VPN_CONNECTIVITY);
        context.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterConnectivityReceiver(BroadcastReceiver r) {
        context.unregisterReceiver(r);
    }
}
