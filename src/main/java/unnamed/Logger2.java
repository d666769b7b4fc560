package unnamed;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The app's log: a facade over android.util.Log under one tag. Callers test {@link #enabled}
 * before building debug text; MainApplication turns it off for release. Messages with arguments
 * use MessageFormat patterns ("{0}"). start()/end(String) time a section on the calling thread.
 */
public class Logger2 {
    private static final String TAG = "Player";

    public static boolean enabled = true;

    private static final ThreadLocal<Long> startTime = new ThreadLocal<Long>();

    /** Logs the message followed by the given parts, e.g. log("Position is ", 42). */
    public static void log(String message, Object... parts) {
        if (parts.length == 0) {
            Log.i(TAG, String.valueOf(message));
            return;
        }
        StringBuilder builder = new StringBuilder(String.valueOf(message));
        for (Object part : parts) {
            builder.append(part);
        }
        Log.i(TAG, builder.toString());
    }

    public static void debug(String pattern, Object... args) {
        Log.d(TAG, format(pattern, args));
    }

    public static void info(String pattern, Object... args) {
        Log.i(TAG, format(pattern, args));
    }

    public static void warn(String pattern, Object... args) {
        Log.w(TAG, format(pattern, args));
    }

    public static void error(String pattern, Object... args) {
        Log.e(TAG, format(pattern, args));
    }

    public static void logError(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void logError(String pattern, Throwable throwable, Object... args) {
        Log.e(TAG, format(pattern, args), throwable);
    }

    /** Starts timing a section on this thread. */
    public static void start() {
        startTime.set(System.currentTimeMillis());
    }

    /** Logs how long the section begun by start() on this thread took. */
    public static void end(String section) {
        Long start = startTime.get();
        if (start != null) {
            Log.d(TAG, section + " took " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    private static String format(String pattern, Object[] args) {
        if (args == null || args.length == 0) {
            return String.valueOf(pattern);
        }
        try {
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            return String.valueOf(pattern);
        }
    }
}
