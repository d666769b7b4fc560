// Stand-in for the cast internal client handle whose connected service a remote call uses (zz-named in cast
// 18.1.0); members its callers use.
package unnamed;

import android.os.IInterface;

public interface ClientHandle {
    IInterface getService();
}
