package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.google.android.gms.common.api.Status;

public abstract class ResultHandler3 {
    public ResultHandler3(int pLevel) {
    }

    /**
     * The message is the exception's localized message, prefixed with its type only when
     * PlatformChecks.isEnabled(). A null message becomes the text "null".
     */
    public static Status buildStatus(RemoteException e) {
        StringBuilder sb = new StringBuilder();
        if (PlatformChecks.isEnabled() && (e instanceof TransactionTooLargeException)) {
            sb.append("TransactionTooLargeException: ");
        }
        sb.append(e.getLocalizedMessage());
        return new Status(8, sb.toString());
    }

    public abstract void notifyCallback(ListenerRegistry listenerRegistry, boolean flag);

    public abstract void onFailure(Status status);

    public abstract void onUnexpectedError(RuntimeException runtimeException);

    public abstract void runTask(ApiRequest.Client<?> client) throws DeadObjectException;
}
