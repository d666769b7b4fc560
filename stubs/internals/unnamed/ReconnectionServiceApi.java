// Stand-in for the cast framework's IReconnectionService binder interface (zz-named in cast-framework 18.1.0, no
// served library exposes it); members its callers use.
package unnamed;

import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ReconnectionServiceApi extends IInterface {
    void startReconnection() throws RemoteException;

    int handleStartCommand(Intent intent, int flags, int startId) throws RemoteException;

    IBinder bindIntent(Intent intent) throws RemoteException;

    void stopReconnection() throws RemoteException;
}
