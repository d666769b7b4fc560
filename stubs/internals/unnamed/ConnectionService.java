// Stand-in for the cast internal connection service interface that takes a callbacks listener (zz-named in cast
// 18.1.0); members its callers use.
package unnamed;

import android.os.IInterface;

public interface ConnectionService extends IInterface {
    void registerListener(ConnectionClient.Callbacks callbacks);
}
