// Stand-in for the cast internal device-controller client that the listener's runnables dispatch to (zz-named in
// cast 18.1.0, not public); members its callers use.
package unnamed;

import com.google.android.gms.cast.internal.Logger;
import com.google.android.gms.cast.internal.zzu;

import java.util.HashMap;
import java.util.Map;

public class CastDispatcher {
    private static final Logger logger = new Logger("CastDispatcher");

    private final Map<String, CastChannel.Listener> listeners = new HashMap<>();
    private final String sessionId;
    private zzu status;

    public CastDispatcher(String sessionId) {
        this.sessionId = sessionId;
    }

    /** The live namespace-to-listener map; callers synchronize on it. */
    public static Map<String, CastChannel.Listener> getListeners(CastDispatcher dispatcher) {
        return dispatcher.listeners;
    }

    public static String getSessionId(CastDispatcher dispatcher) {
        return dispatcher.sessionId;
    }

    public static Logger getLogger() {
        return logger;
    }

    /** Keeps the latest device status. */
    public static void handleStatusUpdate(CastDispatcher dispatcher, zzu update) {
        dispatcher.status = update;
    }
}
