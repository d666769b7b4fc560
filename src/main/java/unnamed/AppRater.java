/*
 * Counts calls and day-spaced launches in the "rater" shared preferences and shows a rating dialog
 * once both limits are met. recordLaunch adds to the launch count, and showRatingPromptIfDue adds
 * to the hit count until both limits are reached. Every dialog button goes through
 * saveTrackingState, which zeroes both counters and sets the "track" flag. While "track" is false,
 * both counting methods return early. The static dialogShowing flag is set on show and cleared on
 * dismiss, so a second dialog does not appear.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

/**
 * Asks user to rate app after 30 hits, once the app has been launched
 * on at least 3 different days.
 *
 */
public class AppRater {

    private static final int LAUNCH_HITS = 30;
    private static final int LAUNCH_DAYS = 3;

    public static boolean dialogShowing = false;

    public static void showRatingPromptIfDue(final Context context) {
        if (context == null) return;

        SharedPreferences prefs = context.getSharedPreferences("rater", 0);
        if (!prefs.getBoolean("track", true)) return;

        int hits = prefs.getInt("hits", 0);
        int launches = prefs.getInt("launches", 0);

        // Hits only grow while a limit is unmet. With hits 29 and launches 3, this call stores 30
        // and returns, and the next call reaches the dialog. After that, hits stop growing and
        // each call builds a dialog again until a button resets the state.
        if ((hits < LAUNCH_HITS) || (launches < LAUNCH_DAYS)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("hits", ++hits);
            edit.apply();
            return;
        }

        // If we reach this point then we can ask user for rating
        final String appName = AppUtils.getAppName(context);
        final MessageDialog ratingDialog = new MessageDialog(context, context.getString(StringRes.rate_app, appName),
                context.getString(StringRes.rate_message, appName));

        ratingDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(StringRes.rate_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AppUtils.openAppInMarket(context, context.getPackageName());
                        setTrackingEnabled(context, false);
                    }
                });

        ratingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(StringRes.no_thanks), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setTrackingEnabled(context, false);
                    }
                });

        ratingDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                context.getString(StringRes.later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Later keeps tracking on, but saveTrackingState also zeroes hits and
                        // launches. The prompt comes back only after another 30 hits and 3 counted
                        // launches.
                        setTrackingEnabled(context, true);
                    }
                });

        ratingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setDialogShowing(false);
            }
        });

        // Show the dialog after a short delay, unless one is already showing
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is checked when the post runs, not when it was queued, so of several
                // queued prompts only the first one shows.
                if (!isDialogShowing()) {
                    try {
                        ratingDialog.show();
                        setDialogShowing(true);
                    } catch (Throwable th) {
                        Logger2.logError(th);
                    }
                }
            }
        }, 500);
    }

    public static void setTrackingEnabled(Context context, boolean value) {
        saveTrackingState(context, value);
    }

    public static boolean isDialogShowing() {
        return dialogShowing;
    }

    public static boolean setDialogShowing(boolean dialogShowing) {
        AppRater.dialogShowing = dialogShowing;
        return dialogShowing;
    }

    public static void recordLaunch(Context context) {
        if (context == null) return;

        SharedPreferences prefs = context.getSharedPreferences("rater", 0);
        if (!prefs.getBoolean("track", true)) return;

        long launchTime = prefs.getLong("track_time", 0);
        int launches = prefs.getInt("launches", 0);

        long now = System.currentTimeMillis();
        // Count at most one launch per day
        if (now - launchTime > TimeUnit.DAYS.toMillis(1)) {
            prefs.edit()
                    .putInt("launches", ++launches)
                    .putLong("track_time", now)
                    .apply();
        }
    }

    public static void saveTrackingState(Context context, boolean doTracking) {
        SharedPreferences prefs = context.getSharedPreferences("rater", 0);
        prefs.edit()
                .putInt("launches", 0)
                .putInt("hits", 0)
                .putBoolean("track", doTracking)
                .apply();
    }

}
