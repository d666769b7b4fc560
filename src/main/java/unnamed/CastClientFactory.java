/*
 * Plugs into the Google Play services Api builder mechanism: when a GoogleApiClient connects,
 * buildClient is called and returns a new CastClient, passing along the context, looper, settings
 * and both callbacks while ignoring the options object.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class CastClientFactory extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        return new CastClient(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
    }
}
