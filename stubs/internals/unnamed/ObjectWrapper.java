// Stand-in for Play services' object-wrapper binder interface under the name DiscoveryManagerProxy gives it (the
// served com.google.android.gms.dynamic.ObjectWrapper is the wrapper class, not this interface); the same interface
// as CastRemoteObject.
package unnamed;

import android.os.IBinder;

public interface ObjectWrapper extends CastRemoteObject {
    class Stub {
        private Stub() {
        }

        /** The local object when the binder lives in this process, else a proxy around it; null for null. */
        public static ObjectWrapper asInterface(IBinder binder) {
            final CastRemoteObject object = CastRemoteObject.Stub.asInterface(binder);
            return object == null || object instanceof ObjectWrapper ? (ObjectWrapper) object : new Proxy(binder);
        }
    }

    final class Proxy extends BinderProxyBase implements ObjectWrapper {
        public Proxy(IBinder binder) {
            super(binder, DESCRIPTOR);
        }
    }
}
