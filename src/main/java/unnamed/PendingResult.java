package unnamed;

import com.google.android.gms.common.api.Status;

/**
 * A pending result that accepts a callback and can be cancelled.
 */
public abstract class PendingResult<R extends StatusResult> {

    /**
     * Status-only callback, separate from the ResultCallback taken by setResultCallback.
     */
    public interface ResultListener {
        void onResult(Status status);
    }

    public abstract void setResultCallback(ResultCallback<? super R> cb);

    public abstract void cancel();
}
