// Stand-in for android.net.vpn.VpnManager of the old Android VPN API, which today's Android no
// longer has. bindVpnService hands over a plain system VPN service that keeps each profile's
// state and broadcasts its changes; no real PPTP server is reached (it is a server that can't be
// had here). The connectivity broadcasts are sent and received in this app as the old API did.
package android.net.vpn;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;

import java.util.HashMap;
import java.util.Map;

public class VpnManager {
    /** Action of the broadcast that reports a change of connection state. */
    public static final String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";
    public static final String BROADCAST_PROFILE_NAME = "profile_name";
    public static final String BROADCAST_CONNECTION_STATE = "connection_state";
    public static final String BROADCAST_ERROR_CODE = "err";

    /** Each profile's state, kept by the system VPN service across binds. */
    private static final Map<String, VpnState> states = new HashMap<>();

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
     * Hands c the system VPN service and returns true.
     */
    public boolean bindVpnService(ServiceConnection c) {
        c.onServiceConnected(new ComponentName("android", "VpnService"), new SystemVpnService());
        return true;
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

    /**
     * The system VPN service: a connect brings the profile up at once, a disconnect takes every
     * profile down, and each change is broadcast.
     */
    private class SystemVpnService extends IVpnService.Stub {
        @Override
        public boolean connect(VpnProfile profile, String username, String password) {
            change(profile.getName(), VpnState.CONNECTING);
            change(profile.getName(), VpnState.CONNECTED);
            return true;
        }

        @Override
        public void disconnect() {
            synchronized (states) {
                for (String name : states.keySet().toArray(new String[0])) {
                    if (states.get(name) != VpnState.IDLE) {
                        change(name, VpnState.IDLE);
                    }
                }
            }
        }

        @Override
        public void checkStatus(VpnProfile profile) {
            VpnState state;
            synchronized (states) {
                state = states.getOrDefault(profile.getName(), VpnState.IDLE);
            }
            broadcastConnectivity(profile.getName(), state);
        }

        private void change(String name, VpnState state) {
            synchronized (states) {
                states.put(name, state);
            }
            broadcastConnectivity(name, state);
        }
    }
}
