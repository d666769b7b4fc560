// Stand-in for the cast internal connection client state that its callbacks log to and release (zz-named in cast
// 18.1.0, not public); members its callers use.
package unnamed;

import com.google.android.gms.cast.internal.Logger;

public class ConnectionHelper {
    final Logger logger;
    /** The connection the helper holds; release drops it. */
    public Object connection;

    public ConnectionHelper(Logger logger) {
        this.logger = logger;
    }
}
