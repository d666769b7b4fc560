// Stand-in for the cast internal ICastService binder proxy (zz-named in cast 18.1.0, with a package-private
// constructor); members its callers use.
package unnamed;

import android.os.IBinder;
import android.os.Parcel;

public final class CastServiceProxy extends BinderProxyBase implements StatusCallbacks {
    public CastServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.cast.internal.ICastService");
    }

    @Override
    public void onNamesAvailable(NameResultHolder resultHolder, String[] names) {
        // StatusCallbacks has one call, so it takes the first call code; the answer comes back to resultHolder.
        Parcel data = obtainParcel();
        ParcelUtils.writeInterface(data, resultHolder);
        data.writeStringArray(names);
        transact(IBinder.FIRST_CALL_TRANSACTION, data).recycle();
    }
}
