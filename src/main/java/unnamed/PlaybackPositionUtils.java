/*
 * Saves and restores a resume position for each song through PositionStore and the service's
 * database helper. Both happen only when the "savePosition" preference is on (default off) and the
 * song is at least "playbackPosition" minutes long (default 10). getSavedPosition returns 0
 * whenever either check fails. savePosition stores the position, or clears it once playback is
 * within the last five seconds. clearSavedPosition removes the entry for any non-null song,
 * whatever the settings.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;

public class PlaybackPositionUtils {
    public static int getSavedPosition(MusicService mService, Song song) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
        boolean savePosition = prefs.getBoolean("savePosition", false);
        // Minimum song length in minutes for resume tracking; the default is 10.
        int playbackPosition = prefs.getInt("playbackPosition", 10);
        int position = 0;
        
        // The duration is compared in milliseconds. With the default of 10 minutes the threshold
        // is 600000, so a 9-minute song (540000) always starts at 0.
        if (savePosition && song.duration >= (playbackPosition * 60 * 1000)) {
            position = PositionStore.get(mService.getDatabaseHelper(), song);
        }
        
        return position;
    }
    
    public static void savePosition(MusicService mService, Song song, int position) {
        // A null song or a position of zero saves nothing, so any position already stored is kept.
        if (song != null && position != 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
            boolean savePosition = prefs.getBoolean("savePosition", false);
            int playbackPosition = prefs.getInt("playbackPosition", 10);
            
            if (savePosition && song.duration >= (playbackPosition * 60 * 1000)) {
                // If the last 5 seconds of the song are reached, clear the resume
                // position; otherwise save it.
                if ((song.duration - position) > 5000) {
                    PositionStore.put(mService.getDatabaseHelper(), song, position);
                } else {
                    // Example: a 200000 ms song stopped at 196000 has 4000 ms left, which is not
                    // above 5000, so its entry is removed and the next play starts at 0.
                    PositionStore.clear(mService.getDatabaseHelper(), song);
                }
            }
        }
    }
    
    /**
     * Ignores the preference and the song length; only a null song is skipped.
     */
    public static void clearSavedPosition(MusicService mService, Song song) {
        if (song == null) {
            return;
        }
        
        PositionStore.clear(mService.getDatabaseHelper(), song);
    }
}
