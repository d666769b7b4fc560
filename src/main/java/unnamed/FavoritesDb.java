/*
 * Stores favorite song paths in a favorites table with a data column, through a supplied
 * SQLiteOpenHelper. addFavorite checks isFavorite first, so repeated calls store one row, and
 * removeFavorite deletes by exact path. loadFavorites reads every stored path and resolves the
 * paths to Song objects through the media store. It then deletes rows that matched no song and
 * sorts the result by the key and direction kept in preferences. Null or empty inputs make each
 * method do nothing, return false or return an empty list.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import dall.studio.Dall.Player.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class FavoritesDb {
    public static void addFavorite(SQLiteOpenHelper h, String str) {
        // A path that is already stored is skipped, so calling this twice with the same path
        // leaves one row.
        if (h == null || TextUtils.isEmpty(str) || isFavorite(h, str)) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("data", str);
        // The null-column argument "data" only matters when the values are empty, and the check
        // above rules that out.
        h.getWritableDatabase().insert("favorites", "data", contentValues);
    }

    public static boolean isFavorite(SQLiteOpenHelper h, String str) {
        boolean z = false;
        if (h == null || TextUtils.isEmpty(str)) {
            return false;
        }
        Cursor cursor = null;
        try {
            try {
                // Only _id is fetched, since any matching row is enough to count the path as a
                // favorite.
                cursor = h.getReadableDatabase().query("favorites", new String[]{"_id"}, "data=?", new String[]{str}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    z = true;
                }
            } catch (Throwable th) {
                // A failed query is logged and reported as not a favorite instead of being thrown
                // to the caller.
                Logger2.logError(th);
                if (cursor == null) {
                    return false;
                }
            }
            if (cursor != null) {
                return z;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static List<Song> loadFavorites(Context context, SQLiteOpenHelper h) {
        List<Song> songsByPaths;
        int i;
        if (context != null) {
            if (h != null) {
                Cursor cursor = null;
                try {
                    try {
                        cursor = h.getReadableDatabase().query("favorites", new String[]{"data"}, null, null, null, null, null);
                        if (cursor != null) {
                            // The set drops duplicate paths before the media store lookup and
                            // later serves as the list of leftovers.
                            HashSet hashSet = new HashSet();
                            while (cursor.moveToNext()) {
                                hashSet.add(cursor.getString(0));
                            }
                            songsByPaths = MediaStoreQueries.getSongsByPaths(context.getContentResolver(), hashSet);
                            // After this loop the set holds only the stored paths that no song
                            // matched, for example a file that was deleted from the device.
                            for (Song song : songsByPaths) {
                                hashSet.remove(song.path);
                            }
                            // Drop entries whose files are no longer in the media store
                            Iterator it = hashSet.iterator();
                            while (it.hasNext()) {
                                h.getWritableDatabase().delete("favorites", "data=?", new String[]{(String) it.next()});
                            }
                            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            // Sort keys are 1 album, 2 artist, 3 folder and 4 timestamp, as the sort
                            // popups write them. Any other value sorts by title.
                            int i2 = defaultSharedPreferences.getInt("favoriteSort", 0);
                            // It defaults to ascending.
                            i = defaultSharedPreferences.getBoolean("favoriteSortAsc", true) ? 1 : 0;
                            if (i2 == 1) {
                                AppUtils.sortSafely(songsByPaths, Comparators.getSongAlbumComparator());
                            } else if (i2 == 2) {
                                AppUtils.sortSafely(songsByPaths, Comparators.getSongArtistComparator());
                            } else if (i2 == 3) {
                                AppUtils.sortSafely(songsByPaths, Comparators.songFolderComparator);
                            } else if (i2 == 4) {
                                AppUtils.sortSafely(songsByPaths, Comparators.songTimestampComparator);
                            } else {
                                AppUtils.sortSafely(songsByPaths, Comparators.getSongTitleComparator());
                            }
                            // The sort itself always runs in the comparator's order, so the
                            // descending option reverses the sorted list. For example, key 2 with
                            // favoriteSortAsc false gives the artist order backwards.
                            if (i == 0) {
                                Collections.reverse(songsByPaths);
                            }
                            if (cursor != null) {
                                return songsByPaths;
                            }
                            return new ArrayList();
                        }
                    } catch (Throwable th) {
                        // A failure in the query, the media store lookup or the cleanup is logged,
                        // and the method returns an empty list.
                        Logger2.logError(th);
                    }
                    return new ArrayList();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return new ArrayList();

    }

    public static void removeFavorite(SQLiteOpenHelper h, String str) {
        if (h == null || TextUtils.isEmpty(str)) {
            return;
        }
        // Deletes every row that holds exactly this path. A path that was never stored deletes
        // nothing.
        h.getWritableDatabase().delete("favorites", "data=?", new String[]{str});
    }
}
