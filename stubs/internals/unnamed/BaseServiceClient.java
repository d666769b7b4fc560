// Stand-in for Play services' GmsClient as the cast internal clients extend it here (their settings and callbacks are
// the tree's ClientSettings and LooperProvider types, so the served GmsClient cannot be extended directly); members
// its callers use, on top of the served GmsClient.
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.signin.SignInOptions;

import java.util.Collections;

public abstract class BaseServiceClient extends GmsClient<IInterface> {
    public BaseServiceClient(Context context, Looper looper, int serviceId, ClientSettings settings,
            final LooperProvider.ListenerSet listenerSet, LooperProvider.CallbackSet callbackSet) {
        super(context, looper, serviceId, toLibrarySettings(settings), new ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                listenerSet.onResultReceived(connectionHint);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                listenerSet.onStatusChanged(cause);
            }
        }, callbackSet);
    }

    /** The features this client's service offers; reported to the library as its API features. */
    public abstract Feature[] getFeatures();

    @Override
    public Feature[] getApiFeatures() {
        return getFeatures();
    }

    /**
     * The connected service interface. A client that is not connected, or whose service died, throws
     * IllegalStateException, as its callers declare no remote exception.
     */
    public final IInterface getCallbacks() {
        try {
            return getService();
        } catch (DeadObjectException e) {
            throw new IllegalStateException(e);
        }
    }

    private static com.google.android.gms.common.internal.ClientSettings toLibrarySettings(ClientSettings settings) {
        // The tree's settings keep no gravity, popup view or per-API scopes; the library gets their defaults.
        return new com.google.android.gms.common.internal.ClientSettings(settings.getAccount(), settings.getScopes(),
                Collections.emptyMap(), 0, null, settings.getSessionName(), settings.getPackageName(),
                SignInOptions.DEFAULT);
    }
}
