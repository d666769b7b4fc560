/*
 * Keeps an app-side SQLite copy of the device's MediaStore audio playlists and applies playlist
 * edits to both stores. The playlist_audio table gives each file path an integer _id. Each
 * playlist row stores a name, the MediaStore playlist id and a data column that lists member ids,
 * comma-separated, in play order. The editing and listing entry points call initialize, which
 * copies every MediaStore playlist into these tables once, guarded by initLock and a
 * shared-preferences flag. For isLocal() playlists, the editing methods call isPlaylistInSync
 * before they write the local row, and they repeat the edit in the MediaStore only when the two
 * matched; for other playlists the edit goes to the MediaStore, and several of these methods also
 * build a local row from it. Reads merge local playlists with MediaStore playlists that have no
 * local row, and they match local ids back to MediaStore songs by file path.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.collection.LongSparseArray;

import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so calls share state through the two databases, the preferences flag and
 * the lock objects below.
 */
public class PlaylistStore {

    /**
     * SharedPreferences file read by isInitialized and written by setInitialized; the field is not
     * final, so reassigning it makes both methods use a different file.
     */
    public static String prefsName = "playlist";

    /**
     * Boolean key in that file; it becomes true only after backupPlaylists has succeeded inside
     * initialize.
     */
    public static String initKey = "playlistStoreInit";

    /**
     * Held by initialize while it checks the flag a second time and runs the backup, so concurrent
     * first calls run the copy once and the others return true after waiting.
     */
    public static final Object initLock = new Object();
    /**
     * Held by ensureSongIds for its whole lookup, insert and second lookup, so two calls of that
     * method cannot both decide a path is missing and insert it twice.
     */
    public static final Object dbLock = new Object();

    /**
     * Appends songList to the end of targetPlaylist and returns how many songs were counted as
     * added. A playlist that is not local gets a new local row holding its current MediaStore
     * members plus the new songs, and localId is set on the passed object. A local playlist gets
     * the new ids appended to its data string. The MediaStore copy receives the songs when the
     * playlist was not local or was in sync before the change.
     */
    public static int addSongs(Context context, List<Song> songList, Playlist targetPlaylist) {
        if (context == null
                || songList == null
                || songList.size() == 0
                || targetPlaylist == null) {
            // Null arguments or an empty list change nothing and report zero.
            return 0;
        }
        int addedSongs = 0;

        // Makes sure the local tables have been filled from the MediaStore before they are read;
        // the result is ignored, so the method goes on even when the copy failed.
        initialize(context);

        // Ownership rule used throughout: a helper obtained from a DbHolder is shared and must not
        // be closed here. Only a PlayerDatabaseHelper created in this method is closed in the finally
        // block.
        final DatabaseHelperProvider dbHolder = DatabaseLocator.getProvider(context);
        SQLiteOpenHelper helper;
        // Without a provider a private PlayerDatabaseHelper is opened here; the finally block
        // closes it, and a shared helper is left open.
        if (dbHolder == null) {
            helper = new PlayerDatabaseHelper(context);
        } else {
            helper = dbHolder.getDatabaseHelper();
        }

        boolean mediaStoreNeedsUpdate = false;
        try {
            Cursor cursor = null;
            if (!targetPlaylist.isLocal()) {
                // The MediaStore members come back in ascending play order, and the new songs
                // follow them, so the local row mirrors what the MediaStore will hold after the
                // bulk insert below.
                List<Song> songs = getMediaStoreSongs(context.getContentResolver(), targetPlaylist);
                songs.addAll(songList);
                // insertPlaylist returns -1 when its insert or read-back fails, and that value is
                // stored as localId as it is.
                long internalId = insertPlaylist(helper, targetPlaylist.name, targetPlaylist.mediaStoreId, songs);
                targetPlaylist.localId = internalId;
                // The new local row already holds the songs, so the MediaStore side must always be
                // appended for the two to match.
                mediaStoreNeedsUpdate = true;
                // Counts every requested song here, even though insertPlaylist skips songs whose
                // path got no id.
                addedSongs = songList.size();
            } else {
                // Maps each song path to its playlist_audio id and inserts rows for paths not yet
                // known.
                Map<String, Long> ensuredIds = ensureSongIds(helper, songList);
                StringBuilder newPlaylistIds = new StringBuilder();
                try {
                    // Reads the current id list. If the row is missing or the read throws, the
                    // builder stays empty, so the update below writes only the new ids.
                    cursor = helper.getReadableDatabase().query("playlist",
                            new String[] {"data"},
                            "_id=" + targetPlaylist.localId,
                            null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String existing = cursor.getString(0);
                        newPlaylistIds.append(existing);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
                // Songs whose path has no entry in the map are skipped and not counted. A song
                // listed twice is appended twice. For example, data "4,9" plus songs with ids 9
                // and 12 becomes "4,9,9,12" and the count is 2.
                for (Song song : songList) {
                    Long songId = ensuredIds.get(song.path);
                    if (songId == null) {
                        continue;
                    }
                    if (newPlaylistIds.length() > 0) {
                        newPlaylistIds.append(",");
                    }
                    newPlaylistIds.append(songId);
                    addedSongs++;
                }
                // The sync check must run before the update. Once the new ids are written, the
                // local list no longer equals the MediaStore list and the check would always fail.
                mediaStoreNeedsUpdate = isPlaylistInSync(context, helper, targetPlaylist, true);

                ContentValues values = new ContentValues();
                values.put("data", newPlaylistIds.toString());
                SQLiteDatabase db = helper.getWritableDatabase();
                // The row is matched by concatenating localId into the where clause; with no
                // matching row, nothing changes and the MediaStore step still runs when the sync
                // check passed.
                db.update("playlist", values,
                        "_id=" + targetPlaylist.localId, null);
            }
            if (mediaStoreNeedsUpdate) {
                int currentSize = 0;
                Cursor cursor1 = null;
                try {
                    // Sorting by play order descending puts the highest existing order in the
                    // first row. New members are numbered after it, so gaps in the existing
                    // numbering do not cause collisions.
                    cursor1 = context.getContentResolver().query(
                            MediaStore.Audio.Playlists.Members.getContentUri("external", targetPlaylist.mediaStoreId),
                            new String[] {MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null,
                            MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
                    if (cursor1 != null && cursor1.moveToFirst()) {
                        currentSize = cursor1.getInt(0);
                    }
                } catch (Throwable e) {
                    Logger2.logError(e);
                } finally {
                    if (cursor1 != null)
                        cursor1.close();
                }
                // Each song gets order currentSize + i + 1. For example, with a highest order of 7
                // and three songs, the orders are 8, 9 and 10.
                int count = songList.size();
                ContentValues[] values = new ContentValues[count];
                for (int i = 0; i < count; i++) {
                    Song song = songList.get(i);
                    ContentValues value = new ContentValues();
                    // song.id is written as the audio id, so it must be the MediaStore audio id,
                    // as getMediaStoreSongs and queryLocalSongs fill it.
                    value.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song.id);
                    value.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, currentSize + i + 1);
                    values[i] = value;
                }
                context.getContentResolver().bulkInsert(MediaStore.Audio.Playlists.Members.getContentUri("external", targetPlaylist.mediaStoreId), values);
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            // A shared helper from the provider stays open; only the helper created above is
            // closed.
            if (dbHolder == null) {
                helper.close();
            }
        }

        return addedSongs;
    }

    /**
     * Inserts a new playlist row and returns its _id, or -1 when the insert or the read-back
     * fails. Paths are turned into ids through ensureSongIds and joined in list order, with
     * duplicates kept. For example, paths a, b, a with ids 1 and 2 give data "1,2,1". An empty
     * list stores an empty data string. No existing row for the same MediaStore id is looked for
     * or removed.
     */
    public static long insertPlaylist(SQLiteOpenHelper helper, String name, long mediaStoreId, List<Song> songList) {
        long internalId = -1;
        StringBuilder playlistIds = new StringBuilder();
        if (!songList.isEmpty()) {
            Map<String, Long> ensuredIds = ensureSongIds(helper, songList);
            for (Song song : songList) {
                Long songId = ensuredIds.get(song.path);
                if (songId == null) {
                    continue;
                }
                if (playlistIds.length() > 0) {
                    playlistIds.append(",");
                }
                playlistIds.append(songId);
            }
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("playlist_id", mediaStoreId);
        values.put("data", playlistIds.toString());

        SQLiteDatabase db = helper.getWritableDatabase();
        // insert returns the new row id, or -1 on failure, in which case the lookup below finds
        // nothing and internalId stays -1.
        long successuri = db.insert("playlist", null, values);
        Cursor cursor = null;
        try {
            // Reads back the _id column of the row just inserted, located by its ROWID.
            cursor = helper.getReadableDatabase().query("playlist",
                    new String[]{"_id"},
                    "ROWID=" + successuri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                internalId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return internalId;
    }

    /**
     * Creates an empty playlist in the MediaStore first and then a matching empty local row. It
     * returns a Playlist with songCount 0, or null when the MediaStore insert throws, returns no
     * uri, or its id cannot be read back.
     */
    public static Playlist createPlaylist(Context context, String name) {
        if (context == null) {
            return null;
        }
        initialize(context);

        long mediaStoreId = -1;

        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.PlaylistsColumns.NAME, name);
            long currentTimeMillis = System.currentTimeMillis();
            // MediaStore dates are in seconds, so the millisecond clock is divided by 1000 with
            // integer division, which drops the remainder.
            values.put(MediaStore.Audio.PlaylistsColumns.DATE_ADDED, currentTimeMillis / 1000);
            values.put(MediaStore.Audio.PlaylistsColumns.DATE_MODIFIED, currentTimeMillis / 1000);
            uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        } catch (Throwable e) {
            // Returns without logging, and no local row is made.
            return null;
        }

        if (uri != null) {
            Cursor cursor = null;
            try {
                // The uri returned by insert points at the new playlist row, so querying it yields
                // the id assigned by the MediaStore.
                cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Audio.Playlists._ID}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    mediaStoreId = cursor.getLong(0);
                }
            } catch (Throwable e) {
                Logger2.logError(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Only a playlist that exists in the MediaStore gets a local row.
        if (mediaStoreId != -1) {
            long internalId = -1;

            final DatabaseHelperProvider dbHolder = DatabaseLocator.getProvider(context);
            SQLiteOpenHelper helper;
            if (dbHolder == null) {
                helper = new PlayerDatabaseHelper(context);
            } else {
                helper = dbHolder.getDatabaseHelper();
            }
            try {
                // An empty list gives data "", which later code splits into no ids.
                internalId = insertPlaylist(helper, name, mediaStoreId, Collections.<Song>emptyList());
            } catch (Throwable e) {
                Logger2.logError(e);
            } finally {
                if (dbHolder == null) {
                    helper.close();
                }
            }

            Playlist playlist = new Playlist();
            playlist.name = name;
            playlist.songCount = 0;
            playlist.mediaStoreId = mediaStoreId;
            // If the local insert failed or threw, localId is -1, but the playlist is still
            // returned.
            playlist.localId = internalId;
            return playlist;
        }
        return null;
    }

    /**
     * Removes every occurrence of the given songs from the playlist. For a local playlist, the
     * internal ids of the song paths are found and removed from the data string. The MediaStore
     * members are then deleted by audio id when the local playlist was in sync, or always for a
     * non-local playlist, which then gets a new local row built from what remains in the
     * MediaStore.
     */
    public static void removeSongs(Context context, List<Song> songs, Playlist playlist) {
        if (context == null
                || songs == null
                || songs.isEmpty()
                || playlist == null) {
            return;
        }
        initialize(context);

        final DatabaseHelperProvider dbHolder = DatabaseLocator.getProvider(context);
        SQLiteOpenHelper helper;
        if (dbHolder == null) {
            helper = new PlayerDatabaseHelper(context);
        } else {
            helper = dbHolder.getDatabaseHelper();
        }

        // Starts true, so a non-local playlist is always edited in the MediaStore; local playlists
        // overwrite it with the sync result.
        boolean mediaStoreNeedsUpdate = true;
        try {
            if (playlist.isLocal()) {
                // Checked before the local row is rewritten, for the same reason as in addSongs.
                mediaStoreNeedsUpdate = isPlaylistInSync(context, helper, playlist, true);
                Cursor cursor = null;
                Set<String> idsToRemove = new ArraySet();
                try {
                    // Despite its name, this variable only holds the separator: empty before the
                    // first path and "," after it. The result is a quoted list such as 'a','b'
                    // with quotes inside paths escaped.
                    String maxSQLiteVariables = "";
                    StringBuilder sb = new StringBuilder();
                    for (Iterator<Song> iterator = songs.iterator(); iterator.hasNext();) {
                        if (maxSQLiteVariables.length() != 0)
                            sb.append(maxSQLiteVariables);
                        maxSQLiteVariables = ",";
                        sb.append(DatabaseUtils.sqlEscapeString(iterator.next().path));
                    }
                    // A list of 100000 characters or more skips the IN query and goes straight to
                    // the full table scan below.
                    boolean filenamesExceedDbLimit = sb.length() >= 100000;
                    boolean idsFound = false;
                    String where = null;

                    if (!filenamesExceedDbLimit) {
                        where = "data in (" + sb.toString() + ")";
                        try {
                            cursor = helper.getReadableDatabase().query(
                                    "playlist_audio",
                                    new String[]{"_id"},
                                    where, null, null, null, null);
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    long internalId = cursor.getLong(0);
                                    idsToRemove.add(Long.toString(internalId));
                                }
                            }
                            // An empty result also triggers the full scan, so a list with no known
                            // paths is scanned twice and still finds nothing.
                            idsFound = idsToRemove.size() > 0;
                        } catch (SQLException ex) {
                            // fall back to a full scan below
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }
                        }
                    }

                    if (!idsFound) {
                        // Path comparison for the full scan is done in Java against every
                        // playlist_audio row.
                        Set<String> safePathSet = new ArraySet();
                        for (Song song : songs) {
                            safePathSet.add(song.path);
                        }

                        cursor = helper.getReadableDatabase().query(
                                "playlist_audio",
                                new String[]{"_id",
                                        "data"},
                                null,
                                null, null, null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                String filename = cursor.getString(1);
                                if (safePathSet.contains(filename)) {
                                    long internalId = cursor.getLong(0);
                                    idsToRemove.add(Long.toString(internalId));
                                }
                            }
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    // When none of the paths is known locally, the local row is left alone and the
                    // MediaStore is not touched either.
                    if (!idsToRemove.isEmpty()) {
                        // remove songs from playlist
                        String currentPlaylistIdsString = null;
                        try {
                            cursor = helper.getReadableDatabase().query(
                                    "playlist",
                                    new String[]{"data"},
                                    "_id=" + playlist.localId, null, null, null,
                                    null);
                            if (cursor != null && cursor.moveToFirst()) {
                                currentPlaylistIdsString = cursor.getString(0);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }
                        }
                        // An empty or missing data string means there is nothing to remove, so the
                        // MediaStore step is skipped as well.
                        if (!TextUtils.isEmpty(currentPlaylistIdsString)) {
                            String[] currentPlaylistIds = TextUtils.split(currentPlaylistIdsString,
                                    ",");
                            StringBuilder newPlaylistIds = new StringBuilder();
                            // Ids are compared as strings, which matches because both sides come
                            // from decimal longs. Every occurrence is dropped. For example, data
                            // "3,5,3,8" with {3} to remove becomes "5,8".
                            for (String internalId : currentPlaylistIds) {
                                if (!idsToRemove.contains(internalId)) {
                                    if (newPlaylistIds.length() > 0) {
                                        newPlaylistIds.append(",");
                                    }
                                    newPlaylistIds.append(internalId);
                                }
                            }
                            ContentValues valuesNewPlaylist = new ContentValues();
                            valuesNewPlaylist.put("data", newPlaylistIds.toString());
                            SQLiteDatabase db = helper.getWritableDatabase();
                            db.update("playlist",
                                    valuesNewPlaylist,
                                    "_id=" + playlist.localId, null);
                        } else {
                            mediaStoreNeedsUpdate = false;
                        }
                    } else {
                        mediaStoreNeedsUpdate = false;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // Deleting by audio id removes every member row that plays that song, matching the
            // local removal of all occurrences.
            if (mediaStoreNeedsUpdate) {
                final ContentResolver resolver = context.getContentResolver();
                final Uri uri = MediaStore.Audio.Playlists.Members
                        .getContentUri("external", playlist.mediaStoreId);
                for (Song song : songs) {
                    resolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=" + song.id,
                            null);
                }
            }

            // The copy is taken after the MediaStore delete, so the new local row excludes the
            // removed songs; localId on the passed object is replaced.
            if (!playlist.isLocal()) {
                playlist.localId = insertPlaylist(helper, playlist.name, playlist.mediaStoreId,
                        getMediaStoreSongs(context.getContentResolver(), playlist));
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (dbHolder == null) {
                helper.close();
            }
        }
    }

    /**
     * Deletes the playlist. For a local playlist, the local row is always deleted, and the
     * MediaStore playlist is deleted too only when the two matched beforehand. For a non-local
     * playlist, only the MediaStore playlist is deleted.
     */
    public static void deletePlaylist(Context context, Playlist playlist) {
        if (context == null
                || playlist == null) {
            return;
        }
        initialize(context);

        boolean mediaStoreNeedsUpdate = true;

        if (playlist.isLocal()) {
            final DatabaseHelperProvider dbHolder = DatabaseLocator.getProvider(context);
            SQLiteOpenHelper helper;
            if (dbHolder == null) {
                helper = new PlayerDatabaseHelper(context);
            } else {
                helper = dbHolder.getDatabaseHelper();
            }

            // Runs before the delete; with the row gone, the comparison could no longer match.
            mediaStoreNeedsUpdate = isPlaylistInSync(context, helper, playlist, true);

            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                db.delete("playlist",
                        "_id=" + playlist.localId, null);
            } catch (Throwable e) {
                Logger2.logError(e);
                // A failed local delete also skips the MediaStore delete.
                mediaStoreNeedsUpdate = false;
            } finally {
                if (dbHolder == null) {
                    helper.close();
                }
            }
        }

        // A failure to delete the MediaStore playlist is logged; the local row is already gone at
        // that point.
        if (mediaStoreNeedsUpdate) {
            try {
                final ContentResolver resolver = context.getContentResolver();
                resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        MediaStore.Audio.Playlists._ID + "=" + playlist.mediaStoreId, null);
            } catch (Throwable e) {
                Logger2.logError(e);
            }
        }
    }

    /**
     * Holds one MediaStore playlist while backupPlaylists copies it: its MediaStore id, its name
     * and the file path of each member in play order, with duplicates kept.
     */
    public static class PlaylistBackup {

        public long playlistId;

        public String name;

        public final List<String> paths = new ArrayList<>();
    }

    /**
     * Replaces both local tables with a copy of every MediaStore playlist that has at least one
     * member and returns whether the copy succeeded. Paths are gathered first, outside any
     * transaction. The tables are then cleared and refilled in one transaction, so a failure
     * leaves the previous contents in place.
     */
    public static boolean backupPlaylists(Context context, SQLiteOpenHelper helper) {
        if (Logger2.enabled) {
            Logger2.start();
        }
        List<PlaylistBackup> playlistBackups = new ArrayList<>();
        // Raw map from each distinct member path to its future playlist_audio id; -1 marks a path
        // whose id is not assigned yet.
        ArrayMap songArray = new ArrayMap<>();

        Cursor cursor0 = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor0 = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                    null, null,
                    null);
            Cursor cursor1 = null;
            if (cursor0 != null) {
                // Each playlist is read in its own try so its member cursor is closed before the
                // next playlist is read; an exception still ends the whole loop through the outer
                // catch.
                while (cursor0.moveToNext()) {
                    try {
                        PlaylistBackup playlistBackup = new PlaylistBackup();

                        playlistBackup.playlistId = cursor0.getLong(0);

                        if (Logger2.enabled) {
                            Logger2.debug(
                                    "=Playlists= backup playlist with id " + playlistBackup.playlistId);
                        }

                        playlistBackup.name = cursor0.getString(1);

                        cursor1 = resolver.query(
                                MediaStore.Audio.Playlists.Members.getContentUri("external",
                                        playlistBackup.playlistId),
                                new String[] {MediaStore.Audio.Playlists.Members.DATA},
                                null, null,
                                MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
                        if (cursor1 != null) {
                            while (cursor1.moveToNext()) {
                                String filename = cursor1.getString(0);
                                playlistBackup.paths.add(filename);
                                if (!songArray.containsKey(filename)) {
                                    songArray.put(filename, -1);
                                }
                            }
                        }
                        // Playlists with no members are not copied, so they get no local row.
                        if (!playlistBackup.paths.isEmpty()) {
                            playlistBackups.add(playlistBackup);
                        }
                    } finally {
                        if (cursor1 != null) {
                            cursor1.close();
                            cursor1 = null;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // A failure while reading the MediaStore returns false before the local database is
            // opened for writing.
            Logger2.logError(e);
            if (Logger2.enabled) {
                Logger2.end("=Playlists= backup failed");
            }
            return false;
        } finally {
            if (cursor0 != null) {
                cursor0.close();
            }
        }

        // With nothing to copy, the method returns true without clearing the existing tables.
        if (playlistBackups.isEmpty()) {
            if (Logger2.enabled) {
                Logger2.end("=Playlists= 0 playlist backup success");
            }
            return true;
        }

        boolean success = false;
        final SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();

        try {
            // Both tables are emptied, so any earlier local-only changes are discarded and all ids
            // restart from zero.
            database.delete("playlist", null, null);
            database.delete("playlist_audio", null, null);

            final int songCount = songArray.size();
            ContentValues valuesAudio = new ContentValues();
            // Each distinct path is stored with _id equal to its index in the map, and that index
            // becomes its value. The index follows the map's own key order, not the order the
            // paths were found.
            for (int i = 0; i < songCount; i++) {
                valuesAudio.clear();
                valuesAudio.put("_id", i);
                valuesAudio.put("data", (String) songArray.keyAt(i));
                database.insert("playlist_audio", null, valuesAudio);
                songArray.setValueAt(i, i);
            }

            if (Logger2.enabled) {
                Logger2.debug("=Playlists= songs backup finished, count: " + songCount);
            }

            for (PlaylistBackup pb : playlistBackups) {
                String[] ids = new String[pb.paths.size()];
                for (int i = 0, N = ids.length; i < N; i++) {
                    // Every member path was put in the map above, so the lookup always finds the
                    // Integer stored by setValueAt. For example, if x, y and z hold ids 0, 1 and
                    // 2, a playlist with members y, x, y gets data "1,0,1".
                    ids[i] = Integer.toString(((Integer) songArray.get(pb.paths.get(i))).intValue());
                }
                valuesAudio.clear();
                valuesAudio.put("playlist_id", pb.playlistId);
                valuesAudio.put("name", pb.name);
                valuesAudio.put("data", TextUtils.join(",", ids));
                database.insert("playlist", null, valuesAudio);
            }

            if (Logger2.enabled) {
                Logger2.debug("=Playlists= playlists backup finished, count: " + playlistBackups.size());
            }

            // Marks the transaction to commit. Without this call, endTransaction rolls back both
            // deletes and all inserts.
            database.setTransactionSuccessful();
            success = true;
            if (Logger2.enabled) {
                Logger2.end("=Playlists= " + playlistBackups.size() + " playlists backup success");
            }
        } catch (Throwable e) {
            Logger2.logError(e);
            if (Logger2.enabled) {
                Logger2.end("=Playlists= backup failed");
            }
        } finally {
            database.endTransaction();
        }
        return success;
    }

    /**
     * Returns, for each song path in songList, its _id in playlist_audio, and inserts a row for
     * each path not there yet. The steps are: find which paths already exist, insert the missing
     * ones in one transaction, then read all the ids. Each lookup first tries a single IN query
     * and falls back to scanning the whole table when the list is too long, the query throws
     * SQLException, or nothing matched. Null paths are never inserted and never appear in the
     * result. Other exceptions reach the caller.
     */
    public static Map<String, Long> ensureSongIds(SQLiteOpenHelper helper, List<Song> songList) {
        Map<String, Long> ensuredIds = new ArrayMap();
        // An empty list returns an empty map without taking dbLock or touching the database.
        if (songList.isEmpty()) {
            return ensuredIds;
        }
        synchronized (dbLock) {
            Cursor cursor = null;
            try {
                String[] columns;
                long internalId;
                SQLiteDatabase db;
                Set<String> safePathSet;
                boolean pathNotFound;
                columns = new String[]{"data"};
                StringBuilder sb = new StringBuilder();
                for (Iterator<Song> iterator = songList.iterator(); iterator.hasNext(); ) {
                    Song song = iterator.next();
                    // The same quoted list serves both IN queries below.
                    if (sb.length() != 0) sb.append(",");
                    sb.append(DatabaseUtils.sqlEscapeString(song.path));
                }

                pathNotFound = true;
                safePathSet = new ArraySet<String>();
                boolean filenamesExceedDbLimit = sb.length() >= 100000;
                if (!filenamesExceedDbLimit) {
                    String where = "data in (" + sb.toString() + ")";
                    try {
                        db = helper.getReadableDatabase();
                        cursor = db.query("playlist_audio", columns, where, null, null, null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                String filename = cursor.getString(0);
                                safePathSet.add(filename);
                            }
                        }
                        // When none of the paths exists yet, this still falls through to a full
                        // scan before the insert.
                        pathNotFound = safePathSet.size() > 0 ? false : true;
                    } catch (SQLException ex) {
                        // fall back to a full scan below
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }

                if (pathNotFound) {
                    Set<String> filenameSet = new ArraySet();
                    for (Song song : songList) {
                        filenameSet.add(song.path);
                    }

                    db = helper.getReadableDatabase();
                    cursor = db.query("playlist_audio", columns, null, null, null, null, null);
                    // Cleared because a failed IN query may have added some paths before it threw.
                    safePathSet.clear();
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String filename = cursor.getString(0);
                            if (filenameSet.contains(filename)) {
                                safePathSet.add(filename);
                            }
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }

                // Duplicate paths in songList collapse here, so each missing path is inserted
                // once.
                Set<String> newPathSet = new ArraySet();
                for (Song song : songList) {
                    if (!safePathSet.contains(song.path)) {
                        newPathSet.add(song.path);
                    }
                }

                if (!newPathSet.isEmpty()) {
                    db = helper.getWritableDatabase();
                    // All inserts share one transaction, so either every missing path gets a row
                    // or none does.
                    db.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        for (String filename : newPathSet) {
                            values.clear();
                            if (filename != null) {
                                values.put("data", filename);
                                db.insert("playlist_audio", null, values);
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }

                columns = new String[]{"_id",
                        "data"};
                internalId = -1;
                pathNotFound = true;
                // Same length test as the first lookup; long lists go straight to the full scan.
                if (sb.length() < 100000) {
                    String where = "data in (" + sb.toString() + ")";
                    try {
                        db = helper.getReadableDatabase();
                        cursor = db.query("playlist_audio", columns, where, null, null, null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                internalId = cursor.getLong(0);
                                String filename = cursor.getString(1);
                                // If a path has several rows in the table, the last one read wins.
                                ensuredIds.put(filename, internalId);
                            }
                        }
                        pathNotFound = ensuredIds.size() > 0 ? false : true;
                    } catch (SQLException ex) {
                        // fall back to a full scan below
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }
                if (pathNotFound) {
                    // This fallback builds the set of wanted paths again because the earlier set
                    // held only paths that already existed.
                    cursor = helper.getReadableDatabase().query("playlist_audio", columns,
                            null, null, null, null, null);
                    try {
                        if (cursor != null) {
                            safePathSet = new ArraySet();
                            for (Song song : songList) {
                                safePathSet.add(song.path);
                            }
                            while (cursor.moveToNext()) {
                                internalId = cursor.getLong(0);
                                String path = cursor.getString(1);
                                if (safePathSet.contains(path)) {
                                    ensuredIds.put(path, internalId);
                                }
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ensuredIds;
    }

    /**
     * Fills the local tables from the MediaStore the first time it is called and returns whether
     * they are ready. The flag is checked without the lock for the fast path and again under
     * initLock, so a thread that waited while another one did the copy returns true. The flag is
     * set only on success, so a failed copy is retried on the next call.
     */
    public static boolean initialize(Context context) {
        if (context == null) {
            return false;
        }
        if (isInitialized(context)) {
            if (Logger2.enabled) {
                Logger2.debug("=Playlists= already initialized when initialize");
            }
            // Returns before any helper is opened.
            return true;
        }
        boolean success = false;

        final DatabaseHelperProvider dbHolder = DatabaseLocator.getProvider(context);
        SQLiteOpenHelper helper;
        if (dbHolder == null) {
            helper = new PlayerDatabaseHelper(context);
        } else {
            helper = dbHolder.getDatabaseHelper();
        }
        try {
            synchronized (initLock) {
                if (!isInitialized(context)) {
                    if (Logger2.enabled) {
                        Logger2.debug("=Playlists= initializing");
                    }
                    try {
                        // A throw from the backup leaves success false, so the flag stays unset.
                        success = backupPlaylists(context, helper);
                    } catch (Throwable e) {
                        Logger2.logError(e);
                    }

                    if (success) {
                        setInitialized(context, true);
                    }

                    // The return inside the synchronized block still runs the finally below, which
                    // closes a private helper.
                    return success;
                } else {
                    if (Logger2.enabled) {
                        Logger2.debug("=Playlists= already initialized after wait");
                    }
                }
            }
        } finally {
            if (dbHolder == null) {
                helper.close();
            }
        }

        // Reached only when another thread set the flag while this one waited for the lock.
        return true;
    }

    public static boolean isInitialized(Context context) {
        if (context == null) {
            return false;
        }
        // Mode 0 is Context.MODE_PRIVATE; a missing key counts as not initialized.
        return context.getSharedPreferences(prefsName, 0).getBoolean(initKey, false);
    }

    /**
     * Moves one song within the playlist. songList must already be in the new order; it is written
     * whole as the local id list, while from and to are used only for the MediaStore move. For a
     * non-local playlist, a local row is built from songList and the MediaStore move always runs.
     */
    public static void moveSong(Context context, Playlist playlist, List<Song> songList, int from, int to) {
        if (context == null
                || playlist == null
                || from < 0
                || to < 0
                || from == to) {
            // Negative positions or a move onto the same position change nothing; positions beyond
            // the list are not checked here.
            return;
        }
        initialize(context);

        boolean mediaStoreNeedsUpdate = true;

        final DatabaseHelperProvider dbHolder = DatabaseLocator.getProvider(context);
        SQLiteOpenHelper helper;
        if (dbHolder == null) {
            helper = new PlayerDatabaseHelper(context);
        } else {
            helper = dbHolder.getDatabaseHelper();
        }

        try {
            if (playlist.isLocal()) {
                // Checked before the local row is rewritten, since afterwards the orders would
                // differ.
                mediaStoreNeedsUpdate = isPlaylistInSync(context, helper, playlist, true);
                Map<String, Long> ensuredSongIds = ensureSongIds(helper, songList);
                StringBuilder sb = new StringBuilder();
                for (Song song : songList) {
                    Long songId = ensuredSongIds.get(song.path);
                    if (songId == null) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(songId);
                }
                ContentValues values = new ContentValues();
                values.put("data", sb.toString());
                SQLiteDatabase db = helper.getWritableDatabase();
                db.update("playlist", values,
                        "_id=" + playlist.localId, null);
            } else {
                playlist.localId = insertPlaylist(helper, playlist.name, playlist.mediaStoreId, songList);
            }

            if (mediaStoreNeedsUpdate) {
                // moveItem shifts the member at position from to position to inside the MediaStore
                // playlist, which keeps it matching the reordered local list.
                MediaStore.Audio.Playlists.Members.moveItem(context.getContentResolver(),
                        playlist.mediaStoreId, from, to);
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (dbHolder == null) {
                helper.close();
            }
        }
    }

    /**
     * Returns the file paths of a local playlist in data order, with repeats kept. Ids that have
     * no playlist_audio row or an empty path are left out. A non-local playlist, a missing row or
     * an empty data string yields an empty list.
     */
    public static List<String> getLocalPlaylistPaths(SQLiteOpenHelper helper,
            Playlist playlist) {
        final List<String> list = new ArrayList<String>();
        if (!playlist.isLocal()) {
            return list;
        }
        String[] internalIds = null;
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query("playlist",
                    new String[] {"data"},
                    "_id=" + playlist.localId, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String playlistList = cursor.getString(0);
                // TextUtils.split returns an empty array for an empty string, which ends the
                // method with an empty list below.
                internalIds = TextUtils.split(playlistList, ",");
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        if (internalIds == null || internalIds.length == 0) {
            return list;
        }
        Map<String, String> pathMap = new ArrayMap();
        try {
            String[] columns = new String[] {"_id", "data"};
            // The ids come straight from the data column, and one IN query fetches all their
            // paths.
            String where = "_id in (" + TextUtils.join(",", internalIds) + ")";
            cursor = helper.getReadableDatabase().query("playlist_audio", columns, where,
                    null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String path = cursor.getString(1);
                    pathMap.put(Long.toString(id), path);
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // The map is keyed by the decimal id string, so each entry of data looks up its path and
        // order and repeats are preserved. For example, data "2,7,2" with paths p and q gives p,
        // q, p.
        for (final String internalId : internalIds) {
            String path = pathMap.get(internalId);
            if (!TextUtils.isEmpty(path)) {
                list.add(path);
            }
        }

        return list;
    }

    /**
     * Returns the Song objects of a local playlist in data order. Each id is mapped to a path
     * locally and to a MediaStore song by that path, so entries whose file is not in the
     * MediaStore are dropped. Any exception, including an id that is not a number, is logged and
     * the list built so far is returned.
     */
    public static List<Song> getLocalPlaylistSongs(Context context,
            SQLiteOpenHelper helper,
            Playlist playlist) {
        final List<Song> list = new ArrayList<Song>();
        if (!playlist.isLocal()) {
            return list;
        }
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query("playlist",
                    new String[] {"data"},
                    "_id=" + playlist.localId, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String playlistList = cursor.getString(0);
                String[] internalIds = TextUtils.split(playlistList, ",");
                if (internalIds != null && internalIds.length > 0) {
                    // A repeated id is fetched once, but each occurrence in data adds the same
                    // Song object again below.
                    LongSparseArray<Song> songs = queryLocalSongs(context, helper, internalIds);
                    for (final String internalId : internalIds) {
                        long longInternalId = Long.parseLong(internalId);
                        final Song song = songs.get(longInternalId);
                        if (song != null) {
                            list.add(song);
                        }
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
        return list;
    }

    /**
     * Reads every local playlist row, keyed by its MediaStore id. A later row with the same
     * MediaStore id replaces an earlier one. songCount counts only ids whose path still exists in
     * the MediaStore.
     */
    public static LongSparseArray<Playlist> queryLocalPlaylists(Context context,
            SQLiteOpenHelper helper) {
        final LongSparseArray<Playlist> list = new LongSparseArray<>();
        // Valid ids are computed once for all playlists, as decimal strings matching the format in
        // data.
        Set<String> validSongIds = queryLocalSongPathIds(context, helper);
        Cursor cursor = null;
        try {
            String[] columns = new String[]{"_id",
                    "playlist_id",
                    "name",
                    "data"};
            cursor = helper.getReadableDatabase().query("playlist", columns, null,
                    null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Playlist playlist = new Playlist();
                    playlist.localId = cursor.getLong(0);
                    playlist.mediaStoreId = cursor.getLong(1);
                    playlist.name = cursor.getString(2);
                    // String.split on an empty string yields one empty element, which is never a
                    // valid id, so an empty playlist ends with songCount 0.
                    String[] internalIds = cursor.getString(3).split(",");
                    // Every entry counts, including repeats. For example, data "1,2,2,5" with
                    // valid ids {1, 2} gives 4 minus 1, which is 3.
                    int songCount = internalIds.length;
                    for (final String id : internalIds) {
                        if (!validSongIds.contains(id)) {
                            songCount--;
                        }
                    }
                    playlist.songCount = songCount;
                    list.put(playlist.mediaStoreId, playlist);
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns, as decimal strings, the playlist_audio ids whose path is present in the MediaStore
     * audio table. All local paths are read first. The MediaStore is then asked which of them
     * exist, through an IN query or, when the list is too long, the query throws SQLException, or
     * nothing matched, a scan of every audio row.
     */
    public static Set<String> queryLocalSongPathIds(Context context,
            SQLiteOpenHelper helper) {
        final ArraySet songList = new ArraySet();

        Map<String, Long> localSongPathMapping = new ArrayMap<>();
        Cursor cursor = null;
        try {
            String[] columns = new String[] {"_id", "data"};
            cursor = helper.getReadableDatabase().query("playlist_audio", columns,
                    null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String path = cursor.getString(1);
                    if (path != null) {
                        // Rows with a null path are skipped. When several ids share a path only
                        // the last one is kept, so the others are never reported as valid.
                        localSongPathMapping.put(path, id);
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // An empty local table returns an empty set without querying the MediaStore.
        if (localSongPathMapping.isEmpty()) {
            return songList;
        }
        if (Logger2.enabled) {
            Logger2.debug("queryLocalSongPathIds: localSongPathMapping count "
                    + localSongPathMapping.size());
        }

        ArraySet validPaths = new ArraySet();
        try {
            String[] columns = new String[] {MediaStore.Audio.Media.DATA};
            boolean success = false;
            StringBuilder sb = new StringBuilder();
            for (Iterator<String> iterator = localSongPathMapping.keySet().iterator(); iterator
                    .hasNext();) {
                String path = iterator.next();
                if (sb.length() != 0)
                    sb.append(",");
                sb.append(DatabaseUtils.sqlEscapeString(path));
            }

            boolean filenamesExceedDbLimit = sb.length() >= 100000;
            if (!filenamesExceedDbLimit) {
                String where = MediaStore.Audio.Media.DATA + " in (" + sb.toString() + ")";
                try {
                    cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                            where, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(0);
                            validPaths.add(path);
                        }
                    }
                    if (Logger2.enabled) {
                        Logger2.debug("queryLocalSongPathIds: validPaths count "
                                + validPaths.size());
                    }
                    // Zero matches also triggers the full scan, so a library where none of the
                    // files exists is read completely.
                    success = validPaths.size() > 0 ? true : false;
                } catch (SQLException ex) {
                    // fall back to a full scan below
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
            if (!success) {
                try {
                    cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                            null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(0);
                            validPaths.add(path);
                        }
                    }
                    if (Logger2.enabled) {
                        Logger2.debug("queryLocalSongPathIds: fullPaths count "
                                + validPaths.size());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        for (Map.Entry<String, Long> entry : localSongPathMapping.entrySet()) {
            if (validPaths.contains(entry.getKey())) {
                songList.add(Long.toString(entry.getValue()));
            }
        }
        if (Logger2.enabled) {
            Logger2.debug("queryLocalSongPathIds: localSongPathIds size "
                    + songList.size() + "\n" + songList.toString());
            if (songList.isEmpty()) {
                Logger2.debug("queryLocalSongPathIds: localSongPathMapping\n"
                        + localSongPathMapping.toString());
                Logger2.debug("queryLocalSongPathIds: validPaths\n"
                        + validPaths.toString());
            }
        }
        return songList;
    }

    /**
     * Returns MediaStore songs keyed by the internal id of their path, for the given internal ids.
     * The ids are first turned into paths from playlist_audio, and the MediaStore audio table is
     * then matched by path with the same IN-or-full-scan approach as queryLocalSongPathIds. Ids
     * without a path or without a MediaStore file are absent from the result.
     */
    public static LongSparseArray<Song> queryLocalSongs(Context context,
            SQLiteOpenHelper helper, String[] internalIds) {
        final LongSparseArray<Song> localList = new LongSparseArray<Song>();

        Map<String, Long> localSongPathMapping = new ArrayMap<>();
        Cursor cursor = null;
        try {
            String[] columns = new String[] {"_id", "data"};
            // The ids are placed in the SQL text as they are, so each must be a number for the
            // query to succeed; a failure is logged and leaves the map empty, which ends the
            // method.
            String where = "_id in (" + TextUtils.join(",", internalIds)
                    + ")";
            cursor = helper.getReadableDatabase().query("playlist_audio", columns,
                    where, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String path = cursor.getString(1);
                    if (path != null) {
                        localSongPathMapping.put(path, id);
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        if (localSongPathMapping.isEmpty()) {
            return localList;
        }
        if (Logger2.enabled) {
            Logger2.debug("queryLocalSongs: localSongPathMapping count "
                    + localSongPathMapping.size());
        }

        try {
            String[] columns = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID};
            boolean success = false;
            StringBuilder sb = new StringBuilder();
            for (Iterator<String> iterator = localSongPathMapping.keySet().iterator(); iterator
                    .hasNext();) {
                String path = iterator.next();
                if (sb.length() != 0)
                    sb.append(",");
                sb.append(DatabaseUtils.sqlEscapeString(path));
            }

            boolean filenamesExceedDbLimit = sb.length() >= 100000;
            if (!filenamesExceedDbLimit) {
                String where = MediaStore.Audio.Media.DATA + " in (" + sb.toString() + ")";
                try {
                    cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                            where, null, null);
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

                            // A MediaStore row whose path has no local id is ignored.
                            Long internalId = localSongPathMapping.get(song.path);
                            if (internalId != null) {
                                localList.put(internalId, song);
                            }
                        }
                    }
                    if (Logger2.enabled) {
                        Logger2.debug("queryLocalSongs: songs count " + localList.size());
                    }
                    success = localList.size() > 0 ? true : false;
                } catch (SQLException ex) {
                    // fall back to a full scan below
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
            // Also reached when the IN query matched nothing, so the second attempt scans every
            // audio row and usually also finds nothing.
            if (!success) {
                try {
                    cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                            null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // In the full scan the path is checked before a Song is built, so
                            // unrelated rows cost no allocation.
                            String path = cursor.getString(2);
                            Long internalId = localSongPathMapping.get(path);
                            if (internalId != null) {
                                Song song = new Song();
                                song.id = cursor.getLong(0);
                                song.title = cursor.getString(1);
                                song.path = path;
                                song.duration = cursor.getLong(3);
                                song.artist = cursor.getString(4);
                                song.artistId = cursor.getLong(5);
                                song.album = cursor.getString(6);
                                song.albumId = cursor.getLong(7);

                                localList.put(internalId, song);
                            }
                        }
                    }
                    if (Logger2.enabled) {
                        Logger2.debug("queryLocalSongs: full songs count " + localList.size());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return localList;
    }

    /**
     * Returns the file paths of the MediaStore playlist's members in ascending play order. It
     * returns an empty list for null arguments, and a partial list if reading fails midway.
     */
    public static List<String> getMediaStorePaths(ContentResolver resolver, Playlist playlist) {
        final List<String> list = new ArrayList<String>();

        if (resolver == null || playlist == null) {
            return list;
        }

        Cursor cursor = null;
        try {
            String[] columns = new String[] {MediaStore.Audio.Media.DATA};
            String where = null;
            cursor = resolver.query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.mediaStoreId),
                    columns,
                    where, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(0));
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the MediaStore playlist's members as Song objects in ascending play order. song.id
     * is the member's audio id, not the member row id, which is what addSongs, removeSongs and
     * setPlaylistSongs later write or match as the audio id. It returns an empty list on null
     * arguments and a partial list on failure.
     */
    public static List<Song> getMediaStoreSongs(ContentResolver resolver, Playlist playlist) {
        final List<Song> list = new ArrayList<Song>();

        if (resolver == null || playlist == null) {
            return list;
        }

        Cursor cursor = null;
        try {
            String[] columns = new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID};
            String where = null;
            cursor = resolver.query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.mediaStoreId),
                    columns,
                    where, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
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

                    list.add(song);
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Lists MediaStore playlists whose id is not in excludeIds, each with songCount set to its
     * member count. One extra query is run per playlist to get that count.
     */
    public static List<Playlist> queryMediaStorePlaylists(ContentResolver resolver,
            String[] excludeIds) {
        final List<Playlist> list = new ArrayList<Playlist>();

        if (resolver == null) {
            return list;
        }
        Cursor cursor = null;
        try {
            String[] columns = new String[] {MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.NAME};
            String where = null;
            // The ids are joined into the SQL text as they are, so they must be numeric strings,
            // as queryPlaylists builds them.
            if (excludeIds != null && excludeIds.length > 0) {
                where = MediaStore.Audio.Playlists._ID + " not in ("
                        + TextUtils.join(",", excludeIds) + ")";
            }
            cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns,
                    where, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final Playlist playlist = new Playlist();
                    playlist.mediaStoreId = cursor.getLong(0);
                    playlist.name = cursor.getString(1);

                    Cursor sizeCursor = null;
                    try {
                        // Only the row count is used; a failure here ends the whole listing
                        // through the outer catch, returning the playlists gathered so far.
                        sizeCursor = resolver.query(MediaStore.Audio.Playlists.Members
                                .getContentUri("external", playlist.mediaStoreId), new String[] {
                                        MediaStore.Audio.Playlists.Members._ID
                                }, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
                        if (sizeCursor != null) {
                            playlist.songCount = sizeCursor.getCount();
                        }
                    } finally {
                        if (sizeCursor != null) {
                            sizeCursor.close();
                        }
                    }

                    list.add(playlist);
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Builds the playlist list shown to the user. When initialization succeeds, local playlists
     * come first, with counts of songs still present in the MediaStore. MediaStore playlists with
     * no local row follow. Empty playlists are dropped and the rest sorted.
     */
    public static List<Playlist> queryPlaylists(Context context) {
        if (Logger2.enabled) {
            Logger2.start();
        }
        final List<Playlist> list = new ArrayList<Playlist>();

        if (context == null) {
            return list;
        }

        LongSparseArray<Playlist> localPlaylists = null;
        String[] excludeIds = null;
        // If initialization fails, excludeIds stays null, so only MediaStore playlists are listed.
        if (initialize(context)) {
            final DatabaseHelperProvider dbHolder = DatabaseLocator.getProvider(context);
            SQLiteOpenHelper helper;
            if (dbHolder == null) {
                helper = new PlayerDatabaseHelper(context);
            } else {
                helper = dbHolder.getDatabaseHelper();
            }
            try {
                localPlaylists = queryLocalPlaylists(context, helper);
                final int localPlaylistCount = localPlaylists.size();
                excludeIds = new String[localPlaylistCount];
                for (int i = 0; i < localPlaylistCount; i++) {
                    final Playlist playlist = localPlaylists.valueAt(i);
                    list.add(playlist);
                    // Local playlists are excluded by their MediaStore id, so a playlist that has
                    // both rows is listed once.
                    excludeIds[i] = Long.toString(playlist.mediaStoreId);
                }
            } finally {
                if (dbHolder == null) {
                    helper.close();
                }
            }
        }
        List<Playlist> dbPlaylists = queryMediaStorePlaylists(context.getContentResolver(),
                excludeIds);
        for (Playlist playlist : dbPlaylists) {
            // The exclusion is checked again in Java, since the MediaStore query may not apply the
            // where clause.
            if (localPlaylists == null
                    || localPlaylists.get(playlist.mediaStoreId)
                    == null) {
                list.add(playlist);
            }
        }

        for (Iterator<Playlist> iterator = list.iterator(); iterator.hasNext();) {
            Playlist playlist = iterator.next();
            // Playlists with no songs are removed, including one just made by createPlaylist,
            // until songs are added.
            if (playlist.songCount == 0) {
                iterator.remove();
            }
        }

        AppUtils.sortSafely(list, Comparators.getPlaylistComparator());

        if (Logger2.enabled) {
            Logger2.end("=Playlists= queryPlaylists");
        }

        return list;
    }

    /**
     * Returns the songs of a playlist, from the local tables for an isLocal() playlist and
     * straight from the MediaStore otherwise. A null context gives an empty list.
     */
    public static List<Song> getPlaylistTracks(Context context, Playlist playlist) {
        if (context == null) {
            return new ArrayList<Song>();
        }
        initialize(context);

        if (playlist.isLocal()) {
            final DatabaseHelperProvider dbHolder = DatabaseLocator.getProvider(context);
            SQLiteOpenHelper helper;
            if (dbHolder == null) {
                helper = new PlayerDatabaseHelper(context);
            } else {
                helper = dbHolder.getDatabaseHelper();
            }
            try {
                return getLocalPlaylistSongs(context, helper, playlist);
            } finally {
                if (dbHolder == null) {
                    helper.close();
                }
            }
        } else {
            return getMediaStoreSongs(context.getContentResolver(), playlist);
        }
    }

    /**
     * Removes repeated paths from the playlist, keeping the first occurrence of each, and returns
     * a count of removed entries. A local playlist is rewritten from its de-duplicated song list.
     * The MediaStore members are de-duplicated the same way when the playlist was in sync or not
     * local. The local count is returned unless it is zero, in which case the MediaStore count is
     * used.
     */
    public static int removeDuplicates(Context context, Playlist playlist) {
        if (context == null
                || playlist == null) {
            return 0;
        }

        int removed = 0;

        initialize(context);

        final DatabaseHelperProvider dbHolder = DatabaseLocator.getProvider(context);
        SQLiteOpenHelper helper;
        if (dbHolder == null) {
            helper = new PlayerDatabaseHelper(context);
        } else {
            helper = dbHolder.getDatabaseHelper();
        }

        boolean mediaStoreNeedsUpdate = false;
        try {
            Cursor cursor = null;
            if (playlist.isLocal()) {
                mediaStoreNeedsUpdate = isPlaylistInSync(context, helper, playlist, true);
                // Because the list comes from getLocalPlaylistSongs, entries whose file is missing
                // from the MediaStore are not in it, so the rewritten data no longer holds them
                // either.
                List<Song> playlistSongs = getLocalPlaylistSongs(context, helper, playlist);
                Set<String> uniquePaths = new ArraySet<String>();
                // For example, paths a, b, a, c, b leave a, b, c and set removed to 2.
                for (Iterator<Song> iterator = playlistSongs.iterator(); iterator.hasNext();) {
                    Song song = iterator.next();
                    if (uniquePaths.contains(song.path)) {
                        // remove from list
                        iterator.remove();
                        // increment duplicate counter
                        removed++;
                    } else {
                        uniquePaths.add(song.path);
                    }
                }
                // All paths here already have rows, so this call only maps them back to their ids.
                Map<String, Long> ensuredSongIds = ensureSongIds(helper, playlistSongs);
                StringBuilder sb = new StringBuilder();
                for (Song song : playlistSongs) {
                    Long songId = ensuredSongIds.get(song.path);
                    if (songId == null) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(songId);
                }
                ContentValues values = new ContentValues();
                values.put("data", sb.toString());
                SQLiteDatabase db = helper.getWritableDatabase();
                db.update("playlist", values,
                        "_id=" + playlist.localId, null);
                if (Logger2.enabled) {
                    Logger2.debug("Remove duplicates from local playlist database: " + removed);
                }
            }
            // A non-local playlist is de-duplicated only in the MediaStore; unlike most edits, no
            // local row is created for it.
            if (mediaStoreNeedsUpdate || !playlist.isLocal()) {
                Set<String> uniquePaths = new ArraySet<String>();
                IdCodec collector = new IdCodec();
                try {
                    String[] columns = new String[] {MediaStore.Audio.Playlists.Members._ID,
                            MediaStore.Audio.Media.DATA};
                    String selection = null;
                    cursor = context.getContentResolver().query(
                            MediaStore.Audio.Playlists.Members.getContentUri("external",
                                    playlist.mediaStoreId),
                            columns,
                            selection, null,
                            MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(0);
                            String path = cursor.getString(1);
                            // Members are read in play order, so the first occurrence of a path is
                            // kept and the _id of each later one is collected.
                            if (uniquePaths.contains(path)) {
                                collector.add(id);
                            } else {
                                uniquePaths.add(path);
                            }
                        }
                    }
                    if (collector.size() > 0) {
                        int count = collector.size();
                        String[] ids = new String[count];
                        for (int i = 0; i < count; i++) {
                            ids[i] = Long.toString(collector.get(i));
                        }
                        String where = MediaStore.Audio.Playlists.Members._ID + " in ("
                                + TextUtils.join(",", ids) + ")";
                        // One delete with an IN list of member row ids removes every collected
                        // repeat.
                        int mediaStoreRemoved = context.getContentResolver().delete(
                                MediaStore.Audio.Playlists.Members.getContentUri("external",
                                        playlist.mediaStoreId),
                                where, null);
                        if (removed == 0) {
                            removed = mediaStoreRemoved;
                        }
                        if (Logger2.enabled) {
                            Logger2.debug("Remove duplicates from media store database: "
                                    + mediaStoreRemoved);
                        }
                    }
                } catch (Throwable e) {
                    Logger2.logError(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (dbHolder == null) {
                helper.close();
            }
        }
        return removed;
    }

    /**
     * Renames the playlist. For an isLocal() playlist, the local name is updated, and the
     * MediaStore name is updated too when the names matched beforehand. For any other playlist,
     * only the MediaStore name is updated. An empty name changes nothing.
     */
    public static void renamePlaylist(Context context, Playlist playlist, String name) {
        if (context == null
                || playlist == null
                || TextUtils.isEmpty(name)) {
            return;
        }

        initialize(context);

        long mediaId = playlist.mediaStoreId;
        boolean mediaStoreNeedsUpdate = true;
        if (playlist.isLocal()) {
            final DatabaseHelperProvider dbHolder = DatabaseLocator.getProvider(context);
            SQLiteOpenHelper helper;
            if (dbHolder == null) {
                helper = new PlayerDatabaseHelper(context);
            } else {
                helper = dbHolder.getDatabaseHelper();
            }

            // Only the name is compared here, so a playlist whose songs differ from the MediaStore
            // copy is still renamed in both stores.
            mediaStoreNeedsUpdate = isPlaylistInSync(context, helper, playlist, false);
            try {
                ContentValues values = new ContentValues();
                values.put("name", name);
                SQLiteDatabase db = helper.getWritableDatabase();
                db.update("playlist", values,
                        "_id=" + playlist.localId, null);
            } catch (Throwable e) {
                Logger2.logError(e);
                // A failed local update also skips the MediaStore update.
                mediaStoreNeedsUpdate = false;
            } finally {
                if (dbHolder == null) {
                    helper.close();
                }
            }
        }

        if (mediaStoreNeedsUpdate) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.PlaylistsColumns.NAME, name);
                context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        values, MediaStore.Audio.Playlists._ID + "=" + mediaId, null);
            } catch (Throwable e) {
                Logger2.logError(e);
            }
        }
    }

    /**
     * Replaces the whole content of the playlist with songList in that order. For an isLocal()
     * playlist, the local id list is rewritten. For any other playlist, a local row is built from
     * songList. The MediaStore members are then cleared and rewritten when the playlist was in
     * sync or not local. An empty list empties both.
     */
    public static void setPlaylistSongs(Context context, List<Song> songList,
            Playlist playlist) {
        if (context == null
                || playlist == null
                || songList == null) {
            return;
        }
        initialize(context);

        boolean mediaStoreNeedsUpdate = true;

        final DatabaseHelperProvider dbHolder = DatabaseLocator.getProvider(context);
        SQLiteOpenHelper helper;
        if (dbHolder == null) {
            helper = new PlayerDatabaseHelper(context);
        } else {
            helper = dbHolder.getDatabaseHelper();
        }

        try {
            if (playlist.isLocal()) {
                // Adding path rows does not change the playlist's data, so doing this before the
                // sync check does not affect its result.
                Map<String, Long> ensuredSongIds = ensureSongIds(helper, songList);
                StringBuilder sb = new StringBuilder();
                for (Song song : songList) {
                    Long songId = ensuredSongIds.get(song.path);
                    if (songId == null) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(songId);
                }
                mediaStoreNeedsUpdate = isPlaylistInSync(context, helper, playlist, true);
                ContentValues values = new ContentValues();
                values.put("data", sb.toString());
                SQLiteDatabase db = helper.getWritableDatabase();
                db.update("playlist", values,
                        "_id=" + playlist.localId, null);
            } else {
                playlist.localId = insertPlaylist(helper, playlist.name, playlist.mediaStoreId, songList);
            }

            if (mediaStoreNeedsUpdate) {
                Uri mediaStoreUri = MediaStore.Audio.Playlists.Members
                        .getContentUri("external", playlist.mediaStoreId);
                // Every member is deleted first, so the bulk insert below sets the full content
                // rather than appending to it.
                context.getContentResolver().delete(mediaStoreUri, null, null);

                int count = songList.size();
                ContentValues[] values = new ContentValues[count];
                // order and i always hold the same value, so members are numbered from 0, while
                // addSongs numbers appended members after the highest existing order.
                for (int i = 0, order = 0; i < count; i++, order++) {
                    Song song = songList.get(i);
                    ContentValues value = new ContentValues();
                    value.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song.id);
                    value.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order);
                    values[i] = value;
                }
                context.getContentResolver().bulkInsert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.mediaStoreId), values);
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        } finally {
            if (dbHolder == null) {
                helper.close();
            }
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * isInitialized in the same process sees the new value immediately. A null context does
     * nothing.
     */
    public static void setInitialized(Context context, boolean initialized) {
        if (context != null) {
            context.getSharedPreferences(prefsName, 0)
                    .edit()
                    .putBoolean(initKey, initialized)
                    .apply();
        }
    }

    /**
     * Returns true when the MediaStore playlist with the same id exists and has the same name as
     * playlist.name. With checkSongs, its member paths must also equal the local ones in the same
     * order. It returns false for a null or non-local playlist, a missing MediaStore row, any
     * mismatch, or any exception.
     */
    public static boolean isPlaylistInSync(Context context,
            SQLiteOpenHelper helper, Playlist playlist, boolean checkSongs) {
        boolean inSync = true;
        if (playlist == null || !playlist.isLocal()) {
            return false;
        }
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] columns = new String[] {MediaStore.Audio.Playlists.NAME};
            String where = MediaStore.Audio.Playlists._ID + "=" + playlist.mediaStoreId;
            cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns, where,
                    null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            String mediaStoreName = cursor.getString(0);
            // The comparison uses the name held by the passed object, not the name stored in the
            // local row.
            if (!TextUtils.equals(mediaStoreName, playlist.name)) {
                return false;
            }

            if (!checkSongs) {
                return true;
            }

            // Local paths drop ids that have no path row, so a local list with such ids can still
            // compare equal to a shorter MediaStore list.
            List<String> playlistPaths = getLocalPlaylistPaths(helper, playlist);
            List<String> mediaStorePaths = getMediaStorePaths(resolver, playlist);
            if (playlistPaths == null || mediaStorePaths == null
                    || playlistPaths.size() != mediaStorePaths.size()) {
                return false;
            }

            // Order matters: local a, b against MediaStore b, a returns false even though the same
            // songs are present.
            for (int i = 0, N = playlistPaths.size(); i < N; i++) {
                String lp = playlistPaths.get(i);
                String mp = mediaStorePaths.get(i);
                if (!TextUtils.equals(lp, mp)) {
                    return false;
                }
            }
            inSync = true;
        } catch (Throwable e) {
            inSync = false;
            Logger2.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return inSync;
    }
}
