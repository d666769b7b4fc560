// Stand-in for Play services' internal binder proxy base under the names AccountAccessor calls; the same base as
// BinderProxyBase.
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxyBase2 extends BinderProxyBase {
    public BinderProxyBase2(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }

    protected final Parcel obtainData() {
        return obtainParcel();
    }

    protected final Parcel transactForReply(int code, Parcel data) throws RemoteException {
        return transact(code, data);
    }
}
