// Stand-in for the cast internal connection client's accessors and its callbacks base (zz-named in cast 18.1.0, not
// public); members its callers use.
package unnamed;

import com.google.android.gms.cast.internal.Logger;

public final class ConnectionClient {
    private ConnectionClient() {
    }

    public static Logger getLogger(ConnectionHelper helper) {
        return helper.logger;
    }

    public static void release(ConnectionHelper helper) {
        helper.connection = null;
    }

    /** What the connection service calls back when the connection ends or fails. */
    public abstract static class Callbacks {
        /** The helper these callbacks belong to; may be null. */
        public final ConnectionHelper helper;

        public Callbacks(ConnectionHelper helper) {
            this.helper = helper;
        }

        public abstract void onDisconnected();

        public abstract void onError(int errorCode);
    }
}
