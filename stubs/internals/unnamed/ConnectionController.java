// Stand-in for the GoogleApiManager internal that holds one API's connection for its callbacks (zz-named in
// base 17.1.0); ConnectionFailureNotifier's copy named it MusicController, a name the app's own interface holds.
// Members its callers use.
package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;

public class ConnectionController {
    private final GoogleApiClient.OnConnectionFailedListener holder;

    public ConnectionController(GoogleApiClient.OnConnectionFailedListener holder) {
        this.holder = holder;
    }

    /** The connection that hears of this controller's failures. */
    public static GoogleApiClient.OnConnectionFailedListener getHolder(ConnectionController controller) {
        return controller.holder;
    }
}
