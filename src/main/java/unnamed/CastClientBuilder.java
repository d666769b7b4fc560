/*
 * Builds the cast API client. The options object is cast to CastSettings.CastOptionsBuilder, and
 * its configuration int is packed into a Bundle under "configuration". A CastClient is then
 * created with that bundle, the device, the listener and both connection callbacks.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class CastClientBuilder extends Api.AbstractClientBuilder {
	@Override
	public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, GoogleApiClient.ConnectionCallbacks listenerSet, GoogleApiClient.OnConnectionFailedListener callbackSet) {
		// A ClassCastException results if options is of any other type.
		CastSettings.CastOptionsBuilder builder = (CastSettings.CastOptionsBuilder) options;
		Bundle bundle = new Bundle();

		bundle.putInt("configuration", builder.configuration);
		CastClient client = new CastClient(context, looper, clientSettings, builder.castDevice, bundle, builder.listener, listenerSet, callbackSet);
		return client;
	}
}
