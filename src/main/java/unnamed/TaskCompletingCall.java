/*
 * Runs a TaskApiCall against a connected client and routes results and failures into one
 * TaskCompletionSource2. The remote call completes the source on success. A failure Status is
 * turned into an exception by the StatusExceptionFactory, and a runtime error is set on the source
 * as it is. The required features and the auto-resolve choice come straight from the wrapped call.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Api;

public final class TaskCompletingCall<ResultT> extends ApiOperation {
    public final TaskCompletionSource2<ResultT> completionSource;
    public final TaskApiCall<Api.AnyClient, ResultT> remoteCall;
    public final StatusExceptionFactory exceptionConverter;

    public TaskCompletingCall(int apiCallType, TaskApiCall<Api.AnyClient, ResultT> taskApiCall, TaskCompletionSource2<ResultT> completionSource, StatusExceptionFactory exceptionConverter) {
        super(apiCallType);
        this.completionSource = completionSource;
        this.remoteCall = taskApiCall;
        this.exceptionConverter = exceptionConverter;
    }

    /**
     * The factory decides which exception type a given Status becomes.
     */
    public final void onFailure(Status status) {
        this.completionSource.setException(this.exceptionConverter.toException(status));
    }

    public final void notifyCallback(ListenerRegistry registry, boolean allowCancellation) {
        registry.notifyListeners(this.completionSource, allowCancellation);
    }

    public final void onUnexpectedError(RuntimeException runtimeException) {
        this.completionSource.setException(runtimeException);
    }

    /**
     * DeadObjectException extends RemoteException, so it must be caught first; otherwise the
     * RemoteException branch would swallow it. It is rethrown so the caller sees the lost
     * connection. Other remote errors become a Status that fails the task.
     */
    public final void execute(ApiRequest.Connection<?> callback) throws DeadObjectException {
        try {
            // On success, completing the source is left to doExecute.
            this.remoteCall.doExecute(callback.getClient(), this.completionSource);
        } catch (DeadObjectException e) {
            throw e;
        } catch (RemoteException e) {
            onFailure(ResultHandler3.toStatus(e));
        } catch (RuntimeException e2) {
            onUnexpectedError(e2);
        }
    }

    public final Feature[] getRequiredFeatures(ApiRequest.Connection<?> callback) {
        return this.remoteCall.getRequiredFeatures();
    }

    public final boolean shouldAutoResolveMissingFeatures(ApiRequest.Connection<?> callback) {
        return this.remoteCall.shouldAutoResolve();
    }
}
