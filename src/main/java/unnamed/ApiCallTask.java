/*
 * Base class for API operations whose outcome is delivered through a TaskCompletionSource2.
 * Subclasses put the remote call in doExecute, and execute turns any failure from it into an
 * exception on the task. Remote failures become an ApiException built from a Status, while runtime
 * exceptions are passed to the task unchanged.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public abstract class ApiCallTask<T>
        extends ApiOperation {

    public final TaskCompletionSource2<T> task;

    public ApiCallTask(
            int type,
            TaskCompletionSource2<T> task) {

        super(type);
        this.task = task;
    }

    @Override
    public void onFailure(Status status) {
        task.setException(
                new ApiException(status));
    }

    @Override
    public void onUnexpectedError(RuntimeException exception) {
        task.setException(exception);
    }

    public abstract void doExecute(
            ApiRequest.Connection<?> request)
            throws RemoteException;

    @Override
    public final void execute(
            ApiRequest.Connection<?> request)
            throws DeadObjectException {

        // DeadObjectException is a RemoteException, so it must be caught first. It fails the task
        // and is then rethrown, so the caller also learns that the remote side is gone. Other
        // RemoteExceptions and any RuntimeException are only reported to the task and are not
        // rethrown.
        try {

            doExecute(request);

        } catch (DeadObjectException e) {

            onFailure(
                    ResultHandler3.toStatus(e));

            throw e;
        } catch (RemoteException e) {

            onFailure(
                    ResultHandler3.toStatus(e));

        } catch (RuntimeException e) {

            onUnexpectedError(e);
        }
    }
}
