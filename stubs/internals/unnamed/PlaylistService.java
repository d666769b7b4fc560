// Stand-in for the cast internal service interface that takes the client's data (zz-named in cast 18.1.0); members
// its callers use.
package unnamed;

import android.os.IInterface;

public interface PlaylistService extends IInterface {
    void setData(Object data);

    void flush();
}
