/*
 * Reads the "scrobble" preference on each query, so a new setting applies to the next event
 * without rebuilding the object. eventFor picks the event from the play state and startedSongId,
 * and logEvent updates that id and then sends the event as a broadcast aimed at one or both
 * scrobbler packages. In auto mode a broadcast goes to each of those packages that is installed, a
 * named mode sends to its package whether or not it is installed, and "none" or any other value
 * sends nothing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import dall.studio.Dall.Player.model.Song;

/**
 * Tells the scrobbler app chosen by the "scrobble" setting (auto, last.fm, simple.last.fm, none)
 * what the service plays, through that app's broadcast.
 */
public class PlaybackLogger implements ToggleSettings {
    private static final String LAST_FM = "fm.last.android";
    private static final String SIMPLE_LAST_FM = "com.adam.aslfms";

    /**
     * In the order of Simple Last.fm Scrobbler's state numbers.
     */
    public enum Event {
        /**
         * ordinal() is sent as the state extra, so START is 0, RESUME 1, PAUSE 2 and COMPLETE 3;
         * reordering the constants changes what the receiver reads.
         */
        START, RESUME, PAUSE, COMPLETE
    }

    private final Context context;
    /**
     * Id of the song last reported as started; -1 means none, so the next active state gives
     * START.
     */
    private long startedSongId = -1;

    public PlaybackLogger(Context context) {
        // Keeping the application context, when there is one, keeps this logger from holding on to
        // a shorter-lived context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private String getMode() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("scrobble", "auto");
    }

    @Override
    public boolean isAutoMode() {
        return "auto".equals(getMode());
    }

    @Override
    public boolean isLastFm() {
        return "last.fm".equals(getMode());
    }

    @Override
    public boolean isSimpleLastFm() {
        return "simple.last.fm".equals(getMode());
    }

    @Override
    public boolean isNone() {
        return "none".equals(getMode());
    }

    /**
     * Playing a song not yet started is a start; playing it again after a pause is a resume.
     */
    public Event eventFor(Song song, PlaybackState state) {
        if (!PlaybackState.isActive(state)) {
            return Event.PAUSE;
        }
        // For example, after START for song 7, playing 7 again gives RESUME and playing song 8
        // gives START; only logEvent moves startedSongId.
        return song.id != startedSongId ? Event.START : Event.RESUME;
    }

    public void logEvent(Context context, Song song, Event event, long position) {
        if (song == null || event == null) {
            return;
        }
        if (event == Event.START) {
            startedSongId = song.id;
        } else if (event == Event.COMPLETE) {
            startedSongId = -1;
        }
        final boolean auto = isAutoMode();
        // Both branches can fire for one event, so in auto mode with both packages installed each
        // one receives it.
        if ((auto && isInstalled(context, SIMPLE_LAST_FM)) || isSimpleLastFm()) {
            final Intent intent = new Intent("com.adam.aslfms.notify.playstatechanged");
            intent.setPackage(SIMPLE_LAST_FM);
            intent.putExtra("state", event.ordinal());
            intent.putExtra("app-name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
            intent.putExtra("app-package", context.getPackageName());
            intent.putExtra("artist", song.artist);
            intent.putExtra("album", song.album);
            intent.putExtra("track", song.title);
            // The duration is divided by 1000 and truncated to an int here (215999 gives 215),
            // while the other broadcast sends the raw long.
            intent.putExtra("duration", (int) (song.duration / 1000));
            context.sendBroadcast(intent);
        }
        if ((auto && isInstalled(context, LAST_FM)) || isLastFm()) {
            final String action;
            // START and RESUME share the metachanged action; only PAUSE and COMPLETE have actions
            // of their own.
            if (event == Event.COMPLETE) {
                action = "fm.last.android.playbackcomplete";
            } else if (event == Event.PAUSE) {
                action = "fm.last.android.playbackpaused";
            } else {
                action = "fm.last.android.metachanged";
            }
            final Intent intent = new Intent(action);
            intent.setPackage(LAST_FM);
            intent.putExtra("artist", song.artist);
            intent.putExtra("album", song.album);
            intent.putExtra("track", song.title);
            intent.putExtra("duration", song.duration);
            intent.putExtra("position", position);
            context.sendBroadcast(intent);
        }
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 are enough to learn whether the package exists; NameNotFoundException means
            // it is absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException error) {
            return false;
        }
    }
}
