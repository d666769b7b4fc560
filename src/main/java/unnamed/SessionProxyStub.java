/*
 * Receives binder transactions for the Cast session proxy interface and sends each code to an
 * abstract method. Code 1 returns the session wrapper, 2 and 3 start and resume with a Bundle, 4
 * ends with a flag, 5 returns the remaining time in milliseconds, 6 a version, and 7 and 8 report
 * starting and resuming. Each handled code writes the no-exception marker before any result, so
 * the caller reads the reply in the expected order.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;

public abstract class SessionProxyStub extends BaseBinderStub implements SessionProxyInterface {
    public SessionProxyStub() {
        super("com.google.android.gms.cast.framework.ISessionProxy");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        CastRemoteObject sessionWrapper;
        switch (code) {
            case 1:
                sessionWrapper = getSessionWrapper();
                reply.writeNoException();
                ParcelUtils.writeInterface(reply, sessionWrapper);
                return true;
            case 2:
                start(ParcelUtils.readParcelable(data, Bundle.CREATOR));
                reply.writeNoException();
                return true;
            case 3:
                resume(ParcelUtils.readParcelable(data, Bundle.CREATOR));
                reply.writeNoException();
                return true;
            case 4:
                end(ParcelUtils.readBoolean(data));
                reply.writeNoException();
                return true;
            case 5:
                long remainingMs = getSessionRemainingTimeMs();
                reply.writeNoException();
                reply.writeLong(remainingMs);
                return true;
            case 6:
                // The abstract method is still called, but its result is not written.
                getSupportedVersion();
                reply.writeNoException();
                // The reported version is a fixed value.
                reply.writeInt(12451009);
                return true;
            case 7:
                onStarting(ParcelUtils.readParcelable(data, Bundle.CREATOR));
                reply.writeNoException();
                return true;
            case 8:
                onResuming(ParcelUtils.readParcelable(data, Bundle.CREATOR));
                reply.writeNoException();
                return true;
            default:
                // Unknown codes return false and leave the reply empty.
                return false;
        }
    }
}
