// Stand-in for the cast framework's ISession binder interface (zz-named in cast-framework 18.1.0, no served library
// exposes it); members its callers use.
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface SessionInterface extends IInterface {
    CastRemoteObject getRemoteObject() throws RemoteException;

    String getSessionId() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isConnecting() throws RemoteException;

    boolean isDisconnecting() throws RemoteException;

    void play(int value) throws RemoteException;

    void pause(int value) throws RemoteException;

    void setVolume(int value) throws RemoteException;
}
