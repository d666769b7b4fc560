/*
 * Binder proxy for the Cast IDiscoveryManager interface whose one call sends transaction code 5
 * with an empty request parcel and wraps the binder it gets back.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;

public final class DiscoveryManagerProxy extends BaseBinderProxy implements DiscoveryManager {
  public DiscoveryManagerProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.cast.framework.IDiscoveryManager");
  }

  @Override
  public final ObjectWrapper queryDiscovery() {
    Parcel reply = transact(5, obtainParcel());
    ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
    // Recycled only after the binder has been read out, since the parcel is unusable afterwards.
    reply.recycle();
    return wrapper;
  }
}
