/*
 * Wraps a DiscoveryService and returns its queryDiscovery result. A RemoteException is logged and
 * turned into a null return instead of being thrown.
 */
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.Logger;

public final class DiscoveryManagerWrapper {
    public static final Logger logger = new Logger("DiscoveryManager");
    public final DiscoveryService wrapped;

    public DiscoveryManagerWrapper(DiscoveryService inner) {
        this.wrapped = inner;
    }

    public final CastRemoteObject getWrapped() {
        try {
            return this.wrapped.queryDiscovery();
        } catch (RemoteException ex) {
            // Callers must handle null. The log names the call getWrappedThis and the
            // DiscoveryService class.
            logger.e(ex, "Unable to call %s on %s.", "getWrappedThis", DiscoveryService.class.getSimpleName());
            return null;
        }
    }
}
