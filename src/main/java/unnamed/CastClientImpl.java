/*
 * Client for the Cast device controller service. It passes a fixed 161 and the caller's settings
 * and listener sets to the base client, and supplies the descriptor, bind action, minimum services
 * version and feature list that the base uses when binding. When a binder arrives,
 * createServiceInterface turns it into an interface object for later calls.
 */
package unnamed;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

public final class CastClientImpl extends BaseServiceClient {
    public CastClientImpl(Context context, Looper looper, ClientSettings clientSettings, LooperProvider.ListenerSet listenerSet, LooperProvider.CallbackSet callbackSet) {
        super(context, looper, 161, clientSettings, listenerSet, callbackSet);
    }

    @Override
    public final IInterface createServiceInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // For a binder in the same process, queryLocalInterface returns the local object, which is
        // used directly when it is a StatusCallbacks. Any other case, including a remote binder,
        // is wrapped in a CastServiceProxy.
        IInterface iServiceFactoryDescriptor = iBinder.queryLocalInterface("com.google.android.gms.cast.internal.ICastService");
        return (iServiceFactoryDescriptor instanceof StatusCallbacks) ? (StatusCallbacks) iServiceFactoryDescriptor : new CastServiceProxy(iBinder);
    }

    @Override
    public final Feature[] getFeatures() {
        return CastFeatures.features;
    }

    @Override
    public final String getServiceDescriptor() {
        // Must match the descriptor string queried in createServiceInterface.
        return "com.google.android.gms.cast.internal.ICastService";
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.cast.service.BIND_CAST_DEVICE_CONTROLLER_SERVICE";
    }
}
