/*
 * Answers binder transaction code 1 by reading a Bundle from the incoming parcel, passing it to
 * onBundleReceived and replying with no exception; any other code returns false.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;

public abstract class BundleReceiverStub extends BinderBase implements BundleReceiver
{
    public BundleReceiverStub() {
        super("com.google.android.gms.measurement.api.internal.IBundleReceiver");
    }
    
    @Override
    public final boolean dispatchTransaction(final int code, final Parcel data, final Parcel reply, final int flags) {
        if (code != 1) {
            return false;
        }
        this.onBundleReceived(ParcelReader.readTyped(data, Bundle.CREATOR));
        reply.writeNoException();
        return true;
    }
}
