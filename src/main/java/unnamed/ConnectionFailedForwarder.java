package unnamed;

import com.google.android.gms.common.ConnectionResult;

public final class ConnectionFailedForwarder implements BaseGmsClient.BaseOnConnectionFailedListener {
    public final ConnectionListener delegate;

    public ConnectionFailedForwarder(ConnectionListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        // Passes the result unchanged; delegate must be non-null when a failure arrives.
        this.delegate.onConnectionFailed(result);
    }
}
