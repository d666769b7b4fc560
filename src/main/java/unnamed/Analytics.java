package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * App events (category, action, label[, value]). The analytics backend is not part of this build:
 * events go to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    /** A size metric is reported at most once per this interval. */
    private static final long REPORT_INTERVAL = 24L * 60 * 60 * 1000;

    public static void init(Context context) {
        Log.i(TAG, "events go to the log");
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void logEvent(String category, String action, String label, long value) {
        Log.i(TAG, category + " / " + action + " / " + label + " / " + value);
    }

    /** True when the metric named key is due to be reported again; marks it reported. */
    public static boolean shouldLog(Context context, String key) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long last = prefs.getLong(key, 0L);
        if (now - last < REPORT_INTERVAL && now >= last) {
            return false;
        }
        prefs.edit().putLong(key, now).apply();
        return true;
    }
}
