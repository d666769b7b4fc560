/*
 * Defines the base for an operation run against an ApiRequest.Connection client, with abstract
 * hooks for failures, unexpected runtime errors and listener notification. toStatus converts a
 * RemoteException into a Status with the fixed code 8, which subclasses can report through
 * onFailure.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.util.PlatformVersion;

public abstract class ResultHandler3 {
    public ResultHandler3(int pLevel) {
    }

    /**
     * The message is the exception's localized message, prefixed with its type only when
     * PlatformVersion.isAtLeastIceCreamSandwichMR1(). A null message becomes the text "null".
     */
    public static Status toStatus(RemoteException e) {
        StringBuilder sb = new StringBuilder();
        // Only a TransactionTooLargeException gets the type prefix. Every other RemoteException
        // carries its message alone.
        if (PlatformVersion.isAtLeastIceCreamSandwichMR1() && (e instanceof TransactionTooLargeException)) {
            sb.append("TransactionTooLargeException: ");
        }
        sb.append(e.getLocalizedMessage());
        return new Status(8, sb.toString());
    }

    public abstract void notifyCallback(ListenerRegistry listenerRegistry, boolean flag);

    public abstract void onFailure(Status status);

    public abstract void onUnexpectedError(RuntimeException runtimeException);

    public abstract void execute(ApiRequest.Connection<?> client) throws DeadObjectException;
}
