// Stand-in for Play services' internal binder proxy base under the name DiscoveryManagerProxy gives it; the same
// base as BinderProxyBase.
package unnamed;

import android.os.IBinder;

public class BaseBinderProxy extends BinderProxyBase {
    public BaseBinderProxy(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }
}
