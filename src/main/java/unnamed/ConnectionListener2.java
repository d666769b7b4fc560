/*
 * Completes a task source when a connection ends. Each callback logs through the owner's
 * connection helper, releases that helper, then sets a success status on disconnect or an internal
 * error status on error.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public final class ConnectionListener2 extends ConnectionClient.Callbacks {
    public final ServiceCallbackHandler owner;
    public final TaskCompletionSource2 listener;

    public ConnectionListener2(final ServiceCallbackHandler owner, final TaskCompletionSource2 listener) {
        // The super constructor gets null, and owner and listener are kept here instead.
        super(null);
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onDisconnected() {
        ConnectionClient.getLogger(owner.connectionHelper).d("onDisconnected");
        ConnectionClient.release(owner.connectionHelper);
        TaskResults.setResult(Status.RESULT_SUCCESS, listener);
    }

    @Override
    public final void onError(final int errorCode) {
        ConnectionClient.getLogger(owner.connectionHelper).d("onError: %d", errorCode);
        ConnectionClient.release(owner.connectionHelper);
        TaskResults.setResult(Status.RESULT_INTERNAL_ERROR, listener);
    }
}
