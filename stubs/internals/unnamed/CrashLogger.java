// Stand-in for a crash-reporting SDK's logger (no served library holds that SDK); members NativeReportFile uses.
package unnamed;

import android.util.Log;

public final class CrashLogger {
    private static final String TAG = "CrashReport";
    private static final CrashLogger LOGGER = new CrashLogger();

    private CrashLogger() {
    }

    public static CrashLogger getLogger() {
        return LOGGER;
    }

    /** Logs message at debug level when that level is enabled for the tag. */
    public void debug(String message) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, message);
        }
    }
}
