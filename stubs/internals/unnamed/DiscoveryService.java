// Stand-in for the cast framework's IDiscoveryManager binder interface (zz-named in cast-framework 18.1.0, no served
// library exposes it); members its callers use.
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface DiscoveryService extends IInterface {
    CastRemoteObject queryDiscovery() throws RemoteException;
}
