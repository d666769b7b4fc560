// Stand-in for the Cast API's internal client as its client builders create it; it hands every Api.Client call to
// the served cast 18.1.0 client (com.google.android.gms.cast.internal.zzn for a device, zzl for the cast service),
// whose names are obfuscated; members its callers use.
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.internal.zzl;
import com.google.android.gms.cast.internal.zzn;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class CastClient implements Api.Client {
    private final Api.Client client;

    /** A client for one cast device; the configuration flags come in extras under "configuration". */
    public CastClient(Context context, Looper looper, ClientSettings settings, CastDevice device, Bundle extras,
            Cast.Listener listener, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        client = new zzn(context, looper, settings, device, extras.getInt("configuration"), listener, extras,
                connectionCallbacks, connectionFailedListener);
    }

    /** A client for the cast service itself. */
    public CastClient(Context context, Looper looper, ClientSettings settings,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        client = new zzl(context, looper, settings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        client.connect(callbacks);
    }

    @Override
    public void disconnect() {
        client.disconnect();
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return client.isConnecting();
    }

    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        client.getRemoteService(accountAccessor, scopes);
    }

    @Override
    public boolean requiresSignIn() {
        return client.requiresSignIn();
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        client.onUserSignOut(callbacks);
    }

    @Override
    public boolean requiresAccount() {
        return client.requiresAccount();
    }

    @Override
    public boolean requiresGooglePlayServices() {
        return client.requiresGooglePlayServices();
    }

    @Override
    public boolean providesSignIn() {
        return client.providesSignIn();
    }

    @Override
    public Intent getSignInIntent() {
        return client.getSignInIntent();
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        client.dump(prefix, fd, writer, args);
    }

    @Override
    public IBinder getServiceBrokerBinder() {
        return client.getServiceBrokerBinder();
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return client.getRequiredFeatures();
    }

    @Override
    public String getEndpointPackageName() {
        return client.getEndpointPackageName();
    }

    @Override
    public int getMinApkVersion() {
        return client.getMinApkVersion();
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return client.getAvailableFeatures();
    }

    @Override
    public Set<Scope> getScopesForConnectionlessNonSignIn() {
        return client.getScopesForConnectionlessNonSignIn();
    }
}
