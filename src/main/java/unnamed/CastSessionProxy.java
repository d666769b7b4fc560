/*
 * Client-side Binder proxy for a remote cast session, tagged with the ISession interface
 * descriptor. Query methods send a request with no arguments under a fixed transaction code, read
 * one value from the reply Parcel and recycle it before returning. setVolume, play and pause write
 * one int and use the no-reply transaction. Each code must match the one the remote side assigns
 * to that method.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CastSessionProxy extends BinderProxyBase implements SessionInterface {
    public CastSessionProxy(IBinder iBinder) {
        // The remote stub checks this descriptor string against its own, so it must match exactly
        // or the calls fail.
        super(iBinder, "com.google.android.gms.cast.framework.ISession");
    }

    @Override // unnamed.SessionInterface
    public final String getSessionId() {
        // The string is copied out before recycle, because a recycled Parcel must not be read
        // again.
        Parcel parcel = transactAndReadReply(3, obtainRequest());
        String readString = parcel.readString();
        parcel.recycle();

        return readString;
    }

    @Override // unnamed.SessionInterface
    public final boolean isConnected() {
        Parcel parcel = transactAndReadReply(9, obtainRequest());
        boolean e = ParcelUtils.readBoolean(parcel);
        parcel.recycle();

        return e;
    }

    @Override // unnamed.SessionInterface
    public final CastRemoteObject getRemoteObject() {
        Parcel parcel = transactAndReadReply(1, obtainRequest());
        // The reply carries a binder, which asInterface wraps as a CastRemoteObject.
        CastRemoteObject castRemoteObject = CastRemoteObject.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();

        return castRemoteObject;
    }

    @Override // unnamed.SessionInterface
    public final void setVolume(int i) throws RemoteException {
        Parcel data = obtainRequest();
        data.writeInt(i);
        transactNoReply(15, data);
    }

    @Override // unnamed.SessionInterface
    public final void play(int i) throws RemoteException {
        Parcel data = obtainRequest();
        data.writeInt(i);
        transactNoReply(12, data);
    }

    @Override // unnamed.SessionInterface
    public final void pause(int i) throws RemoteException {
        Parcel data = obtainRequest();
        data.writeInt(i);
        transactNoReply(13, data);
    }

    @Override // unnamed.SessionInterface
    public final boolean isConnecting() {
        Parcel parcel = transactAndReadReply(5, obtainRequest());
        boolean e = ParcelUtils.readBoolean(parcel);
        parcel.recycle();

        return e;
    }

    @Override // unnamed.SessionInterface
    public final boolean isDisconnecting() {
        Parcel parcel = transactAndReadReply(6, obtainRequest());
        boolean e = ParcelUtils.readBoolean(parcel);
        parcel.recycle();

        return e;
    }
}
