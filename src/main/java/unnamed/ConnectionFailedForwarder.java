/*
 * Adapts the internal OnConnectionFailedListener to the BaseGmsClient listener interface by
 * passing each failed ConnectionResult straight to the wrapped delegate.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;

public final class ConnectionFailedForwarder implements BaseGmsClient.BaseOnConnectionFailedListener {
    /**
     * Stored without a null check, so a null delegate only fails when a failure is reported.
     */
    public final OnConnectionFailedListener delegate;

    public ConnectionFailedForwarder(OnConnectionFailedListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        this.delegate.onConnectionFailed(result);
    }
}
