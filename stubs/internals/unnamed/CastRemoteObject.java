// Stand-in for Play services' object-wrapper binder interface as the cast framework proxies read it (the served
// com.google.android.gms.dynamic.IObjectWrapper.Stub.asInterface returns the library's own proxy type); members its
// callers use.
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface CastRemoteObject extends IObjectWrapper {
    String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

    class Stub {
        private Stub() {
        }

        /** The local object when the binder lives in this process, else a proxy around it; null for null. */
        public static CastRemoteObject asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof CastRemoteObject) {
                return (CastRemoteObject) local;
            }
            return new Proxy(binder);
        }
    }

    final class Proxy extends BinderProxyBase implements CastRemoteObject {
        public Proxy(IBinder binder) {
            super(binder, DESCRIPTOR);
        }
    }
}
