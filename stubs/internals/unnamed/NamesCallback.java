// Stand-in for the cast internal names-result callback stub (zz-named in cast 18.1.0): the service answers with a
// Bundle, which completes the task; members its callers use.
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class NamesCallback extends BaseBinderStub implements NameResultHolder {
    // The interface token as these stand-ins name it; a remote caller must write the same one.
    public static final String DESCRIPTOR = "com.google.android.gms.cast.internal.ICastServiceNamesCallback";

    public final BinderOwner owner;
    public final TaskCompletionSource<Bundle> result;

    public NamesCallback(BinderOwner owner, TaskCompletionSource<Bundle> result) {
        super(DESCRIPTOR);
        this.owner = owner;
        this.result = result;
    }

    @Override
    public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // The interface has one call, so it takes the first call code.
        if (code != IBinder.FIRST_CALL_TRANSACTION) {
            return false;
        }
        result.setResult(ParcelUtils.readParcelable(data, Bundle.CREATOR));
        reply.writeNoException();
        return true;
    }
}
