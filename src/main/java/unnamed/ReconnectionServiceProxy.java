/*
 * Forwards reconnection-service calls over a Binder. Each method writes its arguments into a
 * parcel from obtainParcel and sends it under its own transaction code. Start and stop are one-way
 * and return at once. The other two wait for a reply parcel, read one value from it and recycle
 * it.
 */
package unnamed;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ReconnectionServiceProxy extends BinderProxyBase implements ReconnectionServiceApi {

    public ReconnectionServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.cast.framework.IReconnectionService");
    }

    @Override
    public final void stopReconnection() throws RemoteException {
        Parcel obtainParcel = obtainParcel();
        transactOneway(4, obtainParcel);
    }

    @Override
    public final void startReconnection() throws RemoteException {
        Parcel obtainParcel = obtainParcel();
        transactOneway(1, obtainParcel);
    }

    @Override
    public final int handleStartCommand(Intent intent, int flags, int startId) {
        Parcel obtainParcel = obtainParcel();
        // The write order, intent then flags then startId, must match the order in which the
        // remote side reads them.
        ParcelHelper.writeParcelable(obtainParcel, intent);
        obtainParcel.writeInt(flags);
        obtainParcel.writeInt(startId);
        Parcel transact = transact(2, obtainParcel);
        int readInt = transact.readInt();
        transact.recycle();
        return readInt;
    }

    @Override
    public final IBinder bindIntent(Intent intent) {
        Parcel obtainParcel = obtainParcel();
        ParcelHelper.writeParcelable(obtainParcel, intent);
        Parcel transact = transact(3, obtainParcel);
        IBinder readStrongBinder = transact.readStrongBinder();
        transact.recycle();
        return readStrongBinder;
    }
}
