/*
 * Builds four smart playlists, numbered 0 favorites, 1 most played, 2 recently played and 3
 * recently added. getSmartPlaylists returns summaries holding names and song counts, and
 * getSmartPlaylistSongs loads the songs for one number. Play history lives in the play_history
 * table (audio_id, played_times, last_played in seconds), written by incrementPlayCount and
 * removePlayHistory. The two history loaders read up to 50 ids and match them against every
 * MediaStore song gathered by querySongs, deleting rows whose song is gone. Recently added reads
 * MediaStore directly. Every query catches and logs any Throwable, so failures yield shorter or
 * empty results instead of exceptions.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.collection.LongSparseArray;

import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.SmartPlaylist;
import dall.studio.Dall.Player.model.Song;

import java.util.ArrayList;
import java.util.List;

public class SmartPlaylistDao {

    /**
     * Returns an empty list if either argument is null. Each query runs in its own try block with
     * the add inside it, so a failing query drops only that playlist; favorites is added even when
     * its count query fails.
     */
    public static List<Playlist> getSmartPlaylists(Context context, SQLiteOpenHelper databaseHelper) {
        List<Playlist> playlists = new ArrayList<>();

        if (context == null || databaseHelper == null) {
            return playlists;
        }

        // Favorites
        SmartPlaylist favoritesPlaylist = getFavoritesPlaylist(context, databaseHelper);
        if (favoritesPlaylist != null) {
            playlists.add(favoritesPlaylist);
        }

        // Most played, recently played, recently added
        Cursor cursor;
        String[] cols = new String[]{"audio_id"};

        // Most played
        String playCountSortOrder = "played_times DESC";
        Playlist mostPlayedPlaylist = new SmartPlaylist(1);
        mostPlayedPlaylist.name = context.getString(Strings.most_played);
        cursor = null;
        try {
            // Counts come from history rows and are capped at 50; they can include ids whose songs
            // left MediaStore, since those rows are pruned only when the songs are loaded.
            String limit = String.valueOf(50);
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            cursor = db.query("play_history", cols, null, null, null, null, playCountSortOrder, limit);
            mostPlayedPlaylist.songCount = cursor != null ? cursor.getCount() : 0;
            playlists.add(mostPlayedPlaylist);
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Recently played
        String playedDateSortOrder = "last_played DESC";
        Playlist recentPlayedPlaylist = new SmartPlaylist(2);
        recentPlayedPlaylist.name = context.getString(Strings.recent_played);
        cursor = null;
        try {
            String limit = String.valueOf(50);
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            cursor = db.query("play_history", cols, null, null, null, null, playedDateSortOrder, limit);
            recentPlayedPlaylist.songCount = cursor != null ? cursor.getCount() : 0;
            playlists.add(recentPlayedPlaylist);
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Recently added
        String[] projection = {"_id"};

        Playlist recentlyAddedPlaylist = new SmartPlaylist(3);
        recentlyAddedPlaylist.name = context.getString(Strings.newly_added);
        // Asks for at most 50 rows through the URI's limit query parameter; unlike
        // getRecentlyAddedSongs, this count skips the blacklist check.
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().encodedQuery("limit=" + 50).build();

        // one week ago, in seconds
        long addDateLimit = System.currentTimeMillis() / 1000L - 604800L;
        String selection = "is_music!=0 AND duration>0 AND date_added>" + addDateLimit;

        cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, null, "date_added DESC");
            recentlyAddedPlaylist.songCount = cursor != null ? cursor.getCount() : 0;
            playlists.add(recentlyAddedPlaylist);
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return playlists;
    }

    /**
     * Returns null only for null arguments; otherwise it always returns playlist 0, whose
     * songCount is the favorites row count or stays unset if the query throws.
     */
    public static SmartPlaylist getFavoritesPlaylist(Context context, SQLiteOpenHelper databaseHelper) {
        if (context == null || databaseHelper == null) {
            return null;
        }

        Cursor cursor = null;
        SmartPlaylist playlist = new SmartPlaylist(0);
        playlist.name = context.getString(Strings.favorites);

        try {
            String[] columns = new String[]{"_id"};
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            cursor = db.query("favorites", columns, null, null, null, null, null);
            playlist.songCount = cursor != null ? cursor.getCount() : 0;
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return playlist;
    }

    /**
     * An id outside 0 to 3 returns an empty list. The helper comes from DatabaseLocator when one
     * is registered; otherwise a PlayerDatabaseHelper is opened here and closed in finally, while
     * a shared helper is left open for its owner.
     */
    public static List<Song> getSmartPlaylistSongs(Context context, int playlistId) {
        List<Song> songs = new ArrayList<>();
        if (context == null) {
            return songs;
        }

        boolean closeWhenTaskFinish = false;
        DatabaseHelperProvider databaseHolder = DatabaseLocator.getProvider(context);
        SQLiteOpenHelper databaseHelper;
        if (databaseHolder != null) {
            databaseHelper = databaseHolder.getDatabaseHelper();
        } else {
            closeWhenTaskFinish = true;
            databaseHelper = new PlayerDatabaseHelper(context);
        }

        try {
            ContentResolver contentResolver = context.getContentResolver();

            switch (playlistId) {
                case 0:
                    List<Song> favorites = FavoritesDb.loadFavorites(context, databaseHelper);
                    songs.addAll(favorites);
                    break;

                case 1:
                    List<Song> mostPlayedSongs = getMostPlayedSongs(contentResolver, databaseHelper);
                    songs.addAll(mostPlayedSongs);
                    break;

                case 2:
                    List<Song> recentPlayedSongs = getRecentlyPlayedSongs(contentResolver, databaseHelper);
                    songs.addAll(recentPlayedSongs);
                    break;

                case 3:
                    List<Song> recentlyAddedSongs = getRecentlyAddedSongs(context);
                    songs.addAll(recentlyAddedSongs);
                    break;
            }
        } finally {
            if (closeWhenTaskFinish) {
                databaseHelper.close();
            }
        }

        return songs;
    }

    /**
     * Reads up to 50 audio_ids, newest last_played first, loads every MediaStore song once through
     * querySongs, then resolves the ids in history order. An id with no song has its history row
     * deleted and is skipped, so 50 rows with 3 missing songs return 47 songs.
     */
    public static List<Song> getRecentlyPlayedSongs(ContentResolver contentResolver, SQLiteOpenHelper databaseHelper) {
        List<Song> songs = new ArrayList<>();
        if (contentResolver == null || databaseHelper == null) {
            return songs;
        }

        IdCodec audioIdLongList = new IdCodec();
        Cursor cursor = null;
        try {
            String sortOrder = "last_played DESC";
            String limit = String.valueOf(50);
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            cursor = database.query("play_history", new String[]{"audio_id"}, null, null, null, null, sortOrder, limit);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    audioIdLongList.add(cursor.getLong(0));
                }
            }

            // Skips the full MediaStore scan when there is no history.
            if (audioIdLongList.size() > 0) {
                LongSparseArray<Song> allSongs = querySongs(contentResolver);
                for (int i = 0; i < audioIdLongList.size(); ++i) {
                    long audioId = audioIdLongList.get(i);
                    Song song = allSongs.get(audioId);
                    if (song != null) {
                        songs.add(song);
                    } else {
                        SQLiteDatabase writableDB = databaseHelper.getWritableDatabase();
                        writableDB.delete("play_history", "audio_id=" + audioId, null);
                    }

                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return songs;
    }

    /**
     * Same flow as getRecentlyPlayedSongs, but ordered by played_times descending; rows with equal
     * counts come back in whatever order the database chooses.
     */
    public static List<Song> getMostPlayedSongs(ContentResolver contentResolver, SQLiteOpenHelper databaseHelper) {
        List<Song> songs = new ArrayList<>();
        if (contentResolver == null || databaseHelper == null) {
            return songs;
        }

        IdCodec audioIdLongList = new IdCodec();
        Cursor cursor = null;
        try {
            String sortOrder = "played_times DESC";
            String limit = String.valueOf(50);
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            cursor = database.query("play_history", new String[]{"audio_id"}, null, null, null, null, sortOrder, limit);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    audioIdLongList.add(cursor.getLong(0));
                }
            }

            if (audioIdLongList.size() > 0) {
                LongSparseArray<Song> allSongs = querySongs(contentResolver);
                for (int i = 0; i < audioIdLongList.size(); ++i) {
                    long audioId = audioIdLongList.get(i);
                    Song song = allSongs.get(audioId);
                    if (song != null) {
                        songs.add(song);
                    } else {
                        SQLiteDatabase writableDB = databaseHelper.getWritableDatabase();
                        writableDB.delete("play_history", "audio_id=" + audioId, null);
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return songs;
    }

    /**
     * The query has no limit; rows are read newest first, blacklisted paths are skipped before
     * counting, and the loop stops once 50 songs are kept, so blacklisted files never use up the
     * cap.
     */
    public static List<Song> getRecentlyAddedSongs(Context context) {
        List<Song> songs = new ArrayList<>();
        if (context == null) {
            return songs;
        }

        Cursor cursor = null;
        try {
            String[] projection = new String[]{"_id", "title", "_data", "duration", "artist", "artist_id", "album", "album_id"};

            String order = "date_added DESC";

            // one week ago, in seconds
            long addDateLimit = System.currentTimeMillis() / 1000L - 604800L;
            String selection = "is_music!=0 AND duration>0 AND date_added>" + addDateLimit;

            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, order);

            if (cursor != null) {
                List<String> blacklist = MediaStoreQueries.getBlacklistPaths(context);
                while (cursor.moveToNext()) {
                    // Column indexes follow the projection order: 0 _id, 1 title, 2 _data and so
                    // on up to 7 album_id.
                    String path = cursor.getString(2);
                    if (MediaStoreQueries.isInBlacklist(blacklist, path)) {
                        continue;
                    }

                    Song song = new Song();
                    song.id = cursor.getLong(0);
                    song.title = cursor.getString(1);
                    song.path = path;
                    song.duration = cursor.getLong(3);
                    song.artist = cursor.getString(4);
                    song.artistId = cursor.getLong(5);
                    song.album = cursor.getString(6);
                    song.albumId = cursor.getLong(7);
                    songs.add(song);

                    if (songs.size() >= 50) {
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return songs;
    }

    /**
     * Returns every MediaStore music file with a positive duration, keyed by id for the lookups in
     * the history loaders. The map is empty for a null resolver and holds whatever was read before
     * an error. The blacklist is not applied, and timing is logged only when Logger2.enabled is
     * set.
     */
    public static LongSparseArray<Song> querySongs(ContentResolver contentResolver) {
        if (Logger2.enabled) {
            Logger2.start();
        }

        LongSparseArray<Song> songs = new LongSparseArray<>();
        Cursor cursor = null;
        if (contentResolver != null) {
            try {
                String[] projection = new String[]{"_id", "title", "_data", "duration", "artist", "artist_id", "album", "album_id"};
                String selection = "is_music!=0 AND duration>0";
                String sortOrder = "title ASC";
                cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Song song = new Song();
                        song.id = cursor.getLong(0);
                        song.title = cursor.getString(1);
                        song.path = cursor.getString(2);
                        song.duration = cursor.getLong(3);
                        song.artist = cursor.getString(4);
                        song.artistId = cursor.getLong(5);
                        song.album = cursor.getString(6);
                        song.albumId = cursor.getLong(7);
                        songs.put(song.id, song);
                    }
                }
            } catch (Throwable e) {
                Logger2.logError(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (Logger2.enabled) {
            Logger2.end("querySongs in SmartPlaylistDAO");
        }
        return songs;
    }

    /**
     * Upserts the history row for the song's id: with no row it inserts played_times 1, otherwise
     * it reads the first matching row and raises its count, 4 becoming 5, updating it by _id. Both
     * paths set last_played to the current time in seconds.
     */
    public static void incrementPlayCount(SQLiteOpenHelper databaseHelper, Song song) {
        if (song == null || databaseHelper == null) {
            return;
        }

        long audioId = song.id;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            String[] columns = new String[]{"_id", "played_times"};
            String selection = "audio_id" + "=" + audioId;
            cursor = database.query("play_history", columns, selection, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("audio_id", audioId);
                    values.put("played_times", 1);
                    values.put("last_played", System.currentTimeMillis() / 1000L);
                    SQLiteDatabase writableDB = databaseHelper.getWritableDatabase();
                    writableDB.insert("play_history", null, values);
                } else {
                    cursor.moveToNext();
                    long id = cursor.getLong(0);
                    int playTimes = cursor.getInt(1);
                    ContentValues values = new ContentValues();
                    values.put("played_times", ++playTimes);
                    values.put("last_played", System.currentTimeMillis() / 1000L);
                    databaseHelper.getWritableDatabase().update("play_history", values, "_id=" + id, null);
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every history row for the song's id, which removes it from both history playlists.
     */
    public static void removePlayHistory(SQLiteOpenHelper databaseHelper, Song song) {
        if (databaseHelper == null || song == null) {
            return;
        }

        try {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            writableDatabase.delete("play_history", "audio_id=" + song.id, null);
        } catch (Throwable e) {
            Logger2.logError(e);
        }
    }
}
