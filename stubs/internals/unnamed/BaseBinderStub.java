// Stand-in for Play services' internal binder stub base under the name SessionProxyStub gives it; the same base as
// BinderBase, with the call dispatch left to the stub.
package unnamed;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class BaseBinderStub extends BinderBase {
    public BaseBinderStub(String descriptor) {
        super(descriptor);
    }

    /** Runs the call for code; false for a code the interface does not know. */
    @Override
    public abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException;
}
