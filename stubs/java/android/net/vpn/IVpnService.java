// Stand-in for android.net.vpn.IVpnService of the old Android VPN API, which today's Android no
// longer has. It was the binder interface of the system VPN service.
package android.net.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVpnService extends IInterface {

    boolean connect(VpnProfile profile, String username, String password) throws RemoteException;

    void disconnect() throws RemoteException;

    void checkStatus(VpnProfile profile) throws RemoteException;

    /**
     * Base of a service implementation; asInterface gives back the implementation that a local
     * binder carries.
     */
    abstract class Stub extends Binder implements IVpnService {
        private static final String DESCRIPTOR = "android.net.vpn.IVpnService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVpnService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IVpnService) ? (IVpnService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
