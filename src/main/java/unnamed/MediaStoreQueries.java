/*
 * Reads the Android MediaStore audio tables into Song, Album, Artist, Folder and Genre objects,
 * and edits or deletes rows in them. Most song readers use one column order (id, title, path,
 * duration, artist, artist id, album, album id) and the filter IS_MUSIC!=0 AND DURATION>0. They
 * drop rows whose path starts with a blacklisted folder, using the list from getBlacklistPaths and
 * the check in isInBlacklist. List readers then sort by a code read from the default
 * SharedPreferences and reverse the result when the matching "...Asc" flag is false. Album and
 * artist lists go through filterAlbumsWithSongs or filterArtistsWithSongs, which recount songs
 * only when a blacklist exists. Failures are logged through Logger2 and returned as an empty list,
 * null or false, and every cursor is closed in a finally block.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.collection.LongSparseArray;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Folder;
import dall.studio.Dall.Player.model.Genre;
import dall.studio.Dall.Player.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods and no fields, so nothing is cached between calls. Every call runs
 * fresh ContentResolver queries on the thread that makes it.
 */
public class MediaStoreQueries {

    // ========================================================================
    // SONG QUERIES
    // ========================================================================

    public static Song getSongById(ContentResolver cr, long songId) {
        // Returns null when the resolver is missing, when no audio row has the id, or when the
        // query throws. The id is a long, so it is concatenated into the selection rather than
        // bound. Fields are read by column position, so the projection and the getLong/getString
        // indexes must change together.
        if (cr == null)
            return null;
        // Logger2.start runs only when logging is enabled. The matching end call sits in finally,
        // so it also runs when a found song is returned from inside the try.
        if (Logger2.enabled)
            Logger2.start();
        Cursor cursor = null;
        try {
            String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID };
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Audio.Media._ID + "=" + songId, null, null);
            // On a fresh cursor, moveToNext moves to the first row. Only that row is used, though
            // _ID matches at most one row.
            if (cursor != null && cursor.moveToNext()) {
                Song song = new Song();
                song.id = cursor.getLong(0);
                song.title = cursor.getString(1);
                song.path = cursor.getString(2);
                song.duration = cursor.getLong(3);
                song.artist = cursor.getString(4);
                song.artistId = cursor.getLong(5);
                song.album = cursor.getString(6);
                song.albumId = cursor.getLong(7);
                return song;
            }
        } catch (Throwable t) {
            Logger2.logError(t);
        } finally {
            if (cursor != null)
                cursor.close();
            if (Logger2.enabled)
                Logger2.end("querySong for id");
        }
        return null;
    }

    public static Song getSongByPath(ContentResolver cr, String songPath) {
        // An empty or null path returns null before any query is made. The path is bound as a
        // selection argument, so quotes in file names need no escaping, and it must equal the
        // stored DATA value exactly: a different case or a trailing slash finds nothing.
        if (cr == null || TextUtils.isEmpty(songPath))
            return null;
        if (Logger2.enabled)
            Logger2.start();
        Cursor cursor = null;
        try {
            String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID };
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Audio.Media.DATA + "=?", new String[] { songPath }, null);
            // Reads the same eight columns in the same order as getSongById, so the two methods
            // fill a Song identically for the same row.
            if (cursor != null && cursor.moveToNext()) {
                Song song = new Song();
                song.id = cursor.getLong(0);
                song.title = cursor.getString(1);
                song.path = cursor.getString(2);
                song.duration = cursor.getLong(3);
                song.artist = cursor.getString(4);
                song.artistId = cursor.getLong(5);
                song.album = cursor.getString(6);
                song.albumId = cursor.getLong(7);
                return song;
            }
        } catch (Throwable t) {
            Logger2.logError(t);
        } finally {
            if (cursor != null)
                cursor.close();
            if (Logger2.enabled)
                Logger2.end("querySong for path");
        }
        return null;
    }

    /**
     * Needs both arguments. Whatever path the URI resolves to is then looked up by exact DATA
     * match through getSongByPath.
     */
    public static Song getSongByUri(Context context, Uri uri) {
        if (context == null || uri == null)
            return null;
        String path;
        // A file URI is decoded to its path. Other schemes are resolved through AppUtils. A null
        // or empty result makes getSongByPath return null.
        if ("file".equals(uri.getScheme()))
            path = Uri.decode(uri.getPath());
        else
            path = AppUtils.getFilePath(context, uri);
        // The resolver comes from the given context. getSongByPath returns null without querying
        // when the resolved path is null or empty.
        ContentResolver cr = context.getContentResolver();
        return getSongByPath(cr, path);
    }

    /**
     * Returns the file paths of the album's music rows with positive duration. The result is never
     * null: it is empty when the album or resolver is null or the query fails. No blacklist check
     * is made here, and with a null sort order the paths come in the provider's own order.
     */
    public static List<String> getSongPathsForAlbum(ContentResolver cr, Album album) {
        if (Logger2.enabled)
            Logger2.start();
        List<String> paths = new ArrayList<String>();
        if (album != null && cr != null) {
            Cursor cursor = null;
            try {
                String[] columns = { MediaStore.Audio.Media.DATA };
                // The IS_MUSIC and DURATION>0 test is repeated across this class. It keeps out
                // audio the provider does not flag as music and entries with no length. The album
                // id is a long, so plain concatenation is used.
                String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">0"
                        + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=" + album.id;
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        paths.add(cursor.getString(0));
                    }
                }
            } catch (Throwable t) {
                Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // The end-timing call is outside the null check, so it pairs with the start call even when
        // no query ran.
        if (Logger2.enabled)
            Logger2.end("querySongPaths for album");
        return paths;
    }

    /**
     * Works like getSongPathsForAlbum but filters on ARTIST_ID, so it collects every track
     * credited to the artist across all albums. No blacklist check is made, and the order is the
     * provider's.
     */
    public static List<String> getSongPathsForArtist(ContentResolver cr, Artist artist) {
        if (Logger2.enabled)
            Logger2.start();
        List<String> paths = new ArrayList<String>();
        if (artist != null && cr != null) {
            Cursor cursor = null;
            try {
                String[] columns = { MediaStore.Audio.Media.DATA };
                String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">0"
                        + " AND " + MediaStore.Audio.Media.ARTIST_ID + "=" + artist.id;
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        paths.add(cursor.getString(0));
                    }
                }
            } catch (Throwable t) {
                Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (Logger2.enabled)
            Logger2.end("querySongPaths for artist");
        return paths;
    }

    /**
     * Unlike the other song readers there is no IS_MUSIC or DURATION filter, so every audio row's
     * path is collected. The HashSet removes duplicate paths and null paths are skipped.
     */
    public static Set<String> getAllSongPaths(ContentResolver cr) {
        if (Logger2.enabled)
            Logger2.start();
        Set<String> paths = new HashSet<String>();
        if (cr != null) {
            Cursor cursor = null;
            try {
                String[] columns = { MediaStore.Audio.Media.DATA };
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(0);
                        if (path != null)
                            paths.add(path);
                    }
                }
            } catch (Throwable t) {
                // A SecurityException, such as a missing storage permission, is dropped without
                // logging and the method returns whatever was collected, usually an empty set.
                // Other failures are logged.
                if (!(t instanceof SecurityException))
                    Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (Logger2.enabled)
            Logger2.end("querySongPaths");
        return paths;
    }

    /**
     * Looks up the songs whose DATA equals one of the given paths in a single IN query, returned
     * in title order by the provider. Paths with no row are left out. No blacklist check is made.
     * An empty or null set returns an empty list without querying.
     */
    public static List<Song> getSongsByPaths(ContentResolver cr, Set<String> paths) {
        if (Logger2.enabled)
            Logger2.start();
        List<Song> songs = new ArrayList<Song>();
        if (cr != null && paths != null && paths.size() > 0) {
            Cursor cursor = null;
            try {
                String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID };
                StringBuilder sb = new StringBuilder();
                // The size check above matters here: the first iter.next() call runs
                // unconditionally and would throw on an empty set.
                Iterator<String> iter = paths.iterator();
                // sqlEscapeString wraps each path in single quotes and doubles any quote inside
                // it. For example {"/m/a.mp3", "/m/it's.mp3"} becomes _data in
                // ('/m/a.mp3','/m/it''s.mp3'), so a quote cannot end the literal early.
                sb.append(DatabaseUtils.sqlEscapeString(iter.next()));
                while (iter.hasNext()) {
                    sb.append(",").append(DatabaseUtils.sqlEscapeString(iter.next()));
                }
                String selection = MediaStore.Audio.Media.DATA + " in (" + sb.toString() + ")";
                // The title order comes from SQL only. No in-memory sort follows, so the list
                // keeps the provider's title collation.
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, "title ASC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(2);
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
                    }
                }
            } catch (Throwable t) {
                Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (Logger2.enabled)
            Logger2.end("querySongs for paths");
        return songs;
    }

    /**
     * Sort codes: 1 takes track order from getSongsByAlbumId, 2 title, 3 timestamp and 4 file name
     * through comparators. Any other code keeps the provider's order because the SQL sort is then
     * null. A null album gives an empty list, and ascending=false reverses whichever order was
     * produced.
     */
    public static List<Song> getAlbumSongs(Context context, Album album, int sortType, boolean ascending) {
        if (Logger2.enabled)
            Logger2.start();
        List<Song> songs;
        if (album == null) {
            songs = new ArrayList<Song>();
        } else if (sortType == 1) {
            songs = getSongsByAlbumId(context, album.id);
        } else {
            // For code 2 the title order is requested in SQL and then applied again with the title
            // comparator, so the comparator decides the final order.
            String sortOrder = sortType == 2 ? MediaStore.Audio.Media.TITLE + " ASC" : null;
            // querySongs also removes rows under blacklisted folders, which getSongPathsForAlbum
            // does not. The two can therefore list different songs for the same album.
            songs = querySongs(context, MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION
                    + ">0 AND " + MediaStore.Audio.Media.ALBUM_ID + "=" + album.id, sortOrder);
            if (sortType == 2)
                AppUtils.sortSafely(songs, Comparators.getSongTitleComparator());
            else if (sortType == 3)
                AppUtils.sortSafely(songs, Comparators.songTimestampComparator);
            else if (sortType == 4)
                AppUtils.sortSafely(songs, Comparators.songFileNameComparator);
        }
        // Reversal runs after every branch, including the empty list for a null album. For code 1
        // it turns track order into descending track order.
        if (!ascending)
            Collections.reverse(songs);
        if (Logger2.enabled)
            Logger2.end("querySongs for album with sort type");
        return songs;
    }

    /**
     * Reads "artistSort" and "artistSortAsc". Without a context it stays at code 0 ascending,
     * though querySongs then returns an empty list anyway. A null artist gives an empty list and
     * its reversal step is skipped.
     */
    public static List<Song> getArtistSongs(Context context, Artist artist) {
        if (Logger2.enabled)
            Logger2.start();
        List<Song> songs;
        if (artist == null) {
            songs = new ArrayList<Song>();
        } else {
            int sortType = 0;
            boolean ascending = true;
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                sortType = prefs.getInt("artistSort", 0);
                ascending = prefs.getBoolean("artistSortAsc", true);
            }
            String sortOrder;
            // The SQL order is what remains for types 2 and 3. Types 0, 1 and 4 are sorted again
            // in memory below. Type 0 is queried by TRACK and then sorted with the album
            // comparator.
            if (sortType == 0)
                sortOrder = MediaStore.Audio.Media.TRACK + " ASC";
            else if (sortType == 2)
                sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
            else if (sortType == 3)
                sortOrder = MediaStore.Audio.Media.YEAR + " ASC";
            else
                sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
            // Filters on the songs' ARTIST_ID, so a track is found only when this exact artist id
            // is credited on the track itself.
            songs = querySongs(context, MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION
                    + ">0 AND " + MediaStore.Audio.Media.ARTIST_ID + "=" + artist.id, sortOrder);
            // Type 0 ends in album-comparator order, 1 in title order and 4 in timestamp order.
            // For 2 and 3 the list keeps the SQL order chosen above.
            if (sortType == 0)
                AppUtils.sortSafely(songs, Comparators.getSongAlbumComparator());
            else if (sortType == 1)
                AppUtils.sortSafely(songs, Comparators.getSongTitleComparator());
            else if (sortType == 4)
                AppUtils.sortSafely(songs, Comparators.songTimestampComparator);
            // The list is reversed only when "artistSortAsc" is false, and only inside the branch
            // where songs were queried.
            if (!ascending)
                Collections.reverse(songs);
        }
        if (Logger2.enabled)
            Logger2.end("querySongs for artist");
        return songs;
    }

    /**
     * A Genre can carry several MediaStore genre ids in genre.ids. Each id is queried through its
     * Genres.Members URI and the rows are merged into a LinkedHashMap keyed on audio id. A song
     * listed under two of those ids therefore appears once, the first copy is kept, and order of
     * first appearance is preserved until the in-memory sort.
     */
    public static List<Song> getGenreSongs(Context context, Genre genre) {
        if (Logger2.enabled)
            Logger2.start();
        List<Song> songs = new ArrayList<Song>();
        int sortType = 0;
        boolean ascending = true;
        if (context != null && genre != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            sortType = prefs.getInt("genreSort", 0);
            ascending = prefs.getBoolean("genreSortAsc", true);
            ContentResolver cr = context.getContentResolver();
            String[] columns = { MediaStore.Audio.Genres.Members.AUDIO_ID, MediaStore.Audio.Genres.Members.TITLE,
                    MediaStore.Audio.Genres.Members.DATA, MediaStore.Audio.Genres.Members.DURATION,
                    MediaStore.Audio.Genres.Members.ARTIST, MediaStore.Audio.Genres.Members.ARTIST_ID,
                    MediaStore.Audio.Genres.Members.ALBUM, MediaStore.Audio.Genres.Members.ALBUM_ID };
            try {
                // The blacklist is read once, before the loop, and shared by every per-id query.
                List<String> blacklist = getBlacklistPaths(context);
                String orderBy;
                // The SQL order only arranges rows within each id's block. Types 0, 1, 2 and 4 are
                // sorted again after the loop. Type 3 keeps this DATE_ADDED DESC order, and with
                // several ids that order holds inside each block, not across the merged list.
                if (sortType == 1)
                    orderBy = MediaStore.Audio.Genres.Members.TRACK + " ASC";
                else if (sortType == 3)
                    orderBy = MediaStore.Audio.Genres.Members.DATE_ADDED + " DESC";
                else
                    orderBy = MediaStore.Audio.Genres.Members.TITLE + " ASC";
                IdCodec genreIds = genre.ids;
                Map<Long, Song> uniqueSongs = new LinkedHashMap<Long, Song>();
                // Each id has its own try, so an id whose query fails is logged and skipped while
                // the remaining ids are still read.
                for (int i = 0; i < genreIds.size(); i++) {
                    Cursor cursor = null;
                    try {
                        cursor = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", genreIds.get(i)),
                                columns, MediaStore.Audio.Media.IS_MUSIC + "!=0 AND "
                                        + MediaStore.Audio.Media.DURATION + ">0", null, orderBy);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                String path = cursor.getString(2);
                                if (isInBlacklist(blacklist, path))
                                    continue;
                                Song song = new Song();
                                song.id = cursor.getLong(0);
                                song.title = cursor.getString(1);
                                song.path = path;
                                song.duration = cursor.getLong(3);
                                song.artist = cursor.getString(4);
                                song.artistId = cursor.getLong(5);
                                song.album = cursor.getString(6);
                                song.albumId = cursor.getLong(7);
                                // Songs are only added, never replaced. A duplicate audio id from
                                // a later genre id keeps the first row's values and position.
                                if (!uniqueSongs.containsKey(song.id)) {
                                    uniqueSongs.put(song.id, song);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Logger2.logError(t);
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                for (Song uniqueSong : uniqueSongs.values()) {
                    songs.add(uniqueSong);
                }
            } catch (Throwable t) {
                // The outer catch covers getBlacklistPaths and the final copy. A SecurityException
                // there ends the method quietly with whatever songs were already copied, often
                // none.
                if (!(t instanceof SecurityException))
                    Logger2.logError(t);
            }
        }
        // Sort code mapping for genres: 2 artist, 1 album, 0 title, 4 timestamp, while 3 keeps the
        // SQL order. It also runs on the empty list left by a null context or genre, when the
        // defaults 0 and ascending apply.
        if (sortType == 2)
            AppUtils.sortSafely(songs, Comparators.getSongArtistComparator());
        else if (sortType == 1)
            AppUtils.sortSafely(songs, Comparators.getSongAlbumComparator());
        else if (sortType == 0)
            AppUtils.sortSafely(songs, Comparators.getSongTitleComparator());
        else if (sortType == 4)
            AppUtils.sortSafely(songs, Comparators.songTimestampComparator);
        if (!ascending)
            Collections.reverse(songs);
        if (Logger2.enabled)
            Logger2.end("querySongs for genre");
        return songs;
    }

    /**
     * Shared reader behind the album, artist and all-songs lists. The selection is used as given
     * with no bound arguments, so callers put only numeric ids into it. Rows with a null path or a
     * path under a blacklisted folder are skipped. The result is empty for a null context, and
     * also on any failure: a SecurityException silently, others after logging.
     */
    public static List<Song> querySongs(Context context, String selection, String sortOrder) {
        List<Song> songs = new ArrayList<Song>();
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                // The blacklist is read before the query. If reading it throws, the catch below
                // handles it and the method returns an empty list.
                List<String> blacklist = getBlacklistPaths(context);
                String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID };
                // All matching rows are read from one cursor in the requested order, so the result
                // keeps that SQL order until a caller re-sorts it.
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(2);
                        if (isInBlacklist(blacklist, path))
                            continue;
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
                    }
                }
            } catch (Throwable t) {
                if (!(t instanceof SecurityException))
                    Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return songs;
    }

    /**
     * With allSongs false, sortType stays -1 and ascending stays true. The list is then only in
     * SQL title order, with no comparator sort and no reversal. With allSongs true, "songSort" and
     * "songAsc" choose the order.
     */
    public static List<Song> getAllSongs(Context context, boolean allSongs) {
        if (Logger2.enabled)
            Logger2.start();
        if (context == null)
            return new ArrayList<Song>();
        int sortType = -1;
        boolean ascending = true;
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        if (allSongs) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                sortType = prefs.getInt("songSort", 0);
                ascending = prefs.getBoolean("songAsc", true);
                // Code 4 has no comparator below, so the DATE_ADDED ASC order from SQL is the
                // final order for that code.
                if (sortType == 4) {
                    sortOrder = MediaStore.Audio.Media.DATE_ADDED + " ASC";
                }
            } catch (Exception e) {
                sortType = 0;
                Logger2.logError(e);
            }
        }
        List<Song> songs = querySongs(context,
                MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">0", sortOrder);
        // Code mapping: 1 album, 2 artist, 3 folder, 0 title, 5 timestamp. Code 4 and the -1 used
        // for allSongs=false add no in-memory sort.
        if (sortType == 1)
            AppUtils.sortSafely(songs, Comparators.getSongAlbumComparator());
        else if (sortType == 2)
            AppUtils.sortSafely(songs, Comparators.getSongArtistComparator());
        else if (sortType == 3)
            AppUtils.sortSafely(songs, Comparators.songFolderComparator);
        else if (sortType == 0)
            AppUtils.sortSafely(songs, Comparators.getSongTitleComparator());
        else if (sortType == 5)
            AppUtils.sortSafely(songs, Comparators.songTimestampComparator);
        if (!ascending)
            Collections.reverse(songs);
        if (Logger2.enabled)
            Logger2.end("querySongs");
        return songs;
    }

    /**
     * Returns a map from decimal id text to Song. The ids are joined into the IN list as given, so
     * each entry must be plain numeric text. Keys are rebuilt with Long.toString from the row id,
     * so an input of "042" appears in the result under "42". Ids with no row are simply absent.
     */
    public static Map<String, Song> getSongsByIds(ContentResolver cr, String[] songIds) {
        if (Logger2.enabled)
            Logger2.start();
        // ArrayMap iterates in its own internal order, so the title sort requested in SQL does not
        // survive into the map's iteration.
        Map<String, Song> songs = new ArrayMap<String, Song>();
        if (cr != null && songIds != null && songIds.length > 0) {
            Cursor cursor = null;
            try {
                String[] columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, };
                // TextUtils.join turns {"3","17"} into "3,17", which gives the selection _id in
                // (3,17).
                String selection = MediaStore.Audio.Media._ID + " in (" + TextUtils.join(",", songIds) + ")";
                String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, null, sortOrder);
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
                        songs.put(Long.toString(song.id), song);
                    }
                }
            } catch (Throwable t) {
                if (!(t instanceof SecurityException))
                    Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (Logger2.enabled)
            Logger2.end("querySongs for ids");
        return songs;
    }

    /**
     * Appends the matches to the caller's list and returns true. If more rows match than limit, it
     * returns false and adds nothing. It also returns true after a failure or with a null context,
     * so true does not mean the search ran. The keyword is wrapped in % for a substring LIKE, so
     * any % or _ inside it also act as LIKE wildcards.
     */
    public static boolean searchSongs(Context context, String keyword, List<Song> songs, int limit) {
        if (Logger2.enabled)
            Logger2.start();
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                String[] columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, };
                String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION
                        + ">0 AND " + MediaStore.Audio.Media.TITLE + " LIKE ?";
                String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection,
                        new String[] { "%" + keyword + "%" }, sortOrder);
                if (cursor != null) {
                    // The limit is compared with the raw row count before blacklisted rows are
                    // removed. With limit 50, 51 matching rows return false even if several of
                    // them would later be skipped.
                    if (cursor.getCount() <= limit) {
                        List<String> blacklist = getBlacklistPaths(context);
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(2);
                            if (isInBlacklist(blacklist, path))
                                continue;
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
                        }
                    } else {
                        // This return skips the Logger2 end call, but the finally block still
                        // closes the cursor.
                        return false;
                    }
                }
            } catch (Throwable t) {
                Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // The whole caller list is sorted, including entries it held before this call, so results
        // merged from earlier calls are put in title order too.
        AppUtils.sortSafely(songs, Comparators.getSongTitleComparator());
        if (Logger2.enabled)
            Logger2.end("querySongs with search keyword");
        return true;
    }

    /**
     * Also reads TRACK (column 8) and wraps each song in a TimedSong with that value. After the
     * provider's TRACK ASC order the list is sorted again with TimedSong's own ordering and then
     * unwrapped. The sort sits after the try inside the context check, so it also orders a list
     * left partial by an error. A null context returns an empty list.
     */
    public static List<Song> getSongsByAlbumId(Context context, long albumId) {
        List<TimedSong> songs = new ArrayList<TimedSong>();
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                List<String> blacklist = getBlacklistPaths(context);
                String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION
                        + ">0 AND " + MediaStore.Audio.Media.ALBUM_ID + "=" + albumId;
                String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.TRACK };
                String sortOrder = MediaStore.Audio.Media.TRACK + " ASC";
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(2);
                        if (isInBlacklist(blacklist, path))
                            continue;
                        Song song = new Song();
                        song.id = cursor.getLong(0);
                        song.title = cursor.getString(1);
                        song.path = path;
                        song.duration = cursor.getLong(3);
                        song.artist = cursor.getString(4);
                        song.artistId = cursor.getLong(5);
                        song.album = cursor.getString(6);
                        song.albumId = cursor.getLong(7);
                        // getInt is used for TRACK here, while getGenreContents reads the same
                        // kind of column with getLong. Either way the value only feeds the
                        // TimedSong ordering.
                        songs.add(new TimedSong(song, cursor.getInt(8)));
                    }
                }
            } catch (Throwable t) {
                if (!(t instanceof SecurityException))
                    Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            Collections.sort(songs);
        }
        List<Song> songs2 = new ArrayList<Song>();
        for (TimedSong tsong : songs) {
            songs2.add(tsong.song);
        }
        return songs2;
    }

    // ========================================================================
    // BLACKLIST
    // ========================================================================

    public static boolean isInBlacklist(List<String> blacklist, String path) {
        // A null path counts as blacklisted, so every caller drops rows without a path even when
        // no folder is blacklisted.
        if (path == null)
            return true;
        // An empty or null list excludes nothing except the null paths rejected above.
        if (blacklist == null || blacklist.isEmpty())
            return false;
        // A plain prefix test. getBlacklistPaths adds a trailing "/" to each entry, so "/m/old/"
        // matches "/m/old/a.mp3" but not "/m/older/a.mp3". The first matching entry ends the loop.
        for (String item : blacklist) {
            if (path.startsWith(item))
                return true;
        }
        return false;
    }

    /**
     * Uses the database helper shared through DatabaseLocator when one is registered. Otherwise it
     * opens a short-lived PlayerDatabaseHelper and closes it in finally, while a shared helper is
     * left open for its owner. Errors from BlacklistStore are not caught here and reach the
     * caller, which in every caller in this class sits inside a try. A null context returns an
     * immutable empty list.
     */
    public static List<String> getBlacklistPaths(Context context) {
        if (context == null)
            return Collections.emptyList();
        DatabaseHelperProvider p = DatabaseLocator.getProvider(context);
        SQLiteOpenHelper helper;
        if (p == null)
            helper = new PlayerDatabaseHelper(context);
        else
            helper = p.getDatabaseHelper();
        List<String> paths;
        try {
            // The returned list is edited in place below, so getFolders must return a list that
            // supports set.
            paths = BlacklistStore.getFolders(helper);
            for (int i = 0; i < paths.size(); ++i) {
                String path = paths.get(i);
                // Each folder gets a trailing "/" so that the prefix test in isInBlacklist matches
                // whole path segments. For example "/sdcard/Podcasts" becomes "/sdcard/Podcasts/".
                if (!path.endsWith("/"))
                    paths.set(i, path + "/");
            }
        } finally {
            // Only the helper created above is closed. Closing a provider's helper would take it
            // away from the other code that uses it.
            if (p == null) {
                helper.close();
            }
        }
        return paths;
    }

    // ========================================================================
    // SONG MUTATIONS
    // ========================================================================

    public static boolean songExists(ContentResolver cr, long songId) {
        // Returns true only when a row with this id exists. A null resolver, a null cursor and a
        // failed query all return false, so false does not tell a missing song apart from a failed
        // lookup.
        if (cr == null)
            return false;
        if (Logger2.enabled)
            Logger2.start();
        Cursor cursor = null;
        try {
            String[] columns = { MediaStore.Audio.Media._ID };
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                    MediaStore.Audio.Media._ID + "=" + songId, null, null);
            if (cursor != null) {
                // Returning from the try still runs the finally block, which closes the cursor and
                // ends the timing.
                return cursor.getCount() > 0;
            }
        } catch (Throwable t) {
            Logger2.logError(t);
        } finally {
            if (cursor != null)
                cursor.close();
            if (Logger2.enabled)
                Logger2.end("getSongExist for id");
        }
        return false;
    }

    /**
     * Writes only the fields given: null or empty strings are skipped, and -1 for year or trackNum
     * means leave that column alone. The artist argument goes to ALBUM_ARTIST and lyricist goes to
     * COMPOSER, not to ARTIST or a lyricist column. Failures are logged and not reported, so
     * callers cannot tell whether the update happened.
     */
    public static void updateSongTags(ContentResolver cr, long songId, String title, String artist, int year,
            int trackNum, String lyricist) {
        if (cr == null)
            return;
        // Targets the single row for this id through its content URI, so the update below needs no
        // selection.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        // The current TRACK is read only when a new track number will be written. If that read
        // fails, the plain number is written without the carried thousands part.
        if (trackNum != -1) {
            Cursor cursor = null;
            try {
                cursor = cr.query(uri, new String[] { MediaStore.Audio.Media.TRACK }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // TRACK values in MediaStore can carry more than the track number in their
                    // thousands digits. Integer division and multiplication keep only those
                    // thousands: a stored 2005 adds 2000, so a new number 7 is written as 2007.
                    trackNum += cursor.getInt(0) / 1000 * 1000;
                }
            } catch (Throwable t) {
                Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // updatePendingStatus receives the values object before any tag is put into it, so
        // whatever it adds goes out in the same update call.
        try {
            ContentValues values = new ContentValues();
            AppUtils.updatePendingStatus(cr, uri, values);
            if (!TextUtils.isEmpty(title))
                values.put(MediaStore.Audio.Media.TITLE, title);
            if (trackNum != -1)
                values.put(MediaStore.Audio.Media.TRACK, trackNum);
            if (year != -1)
                values.put(MediaStore.Audio.Media.YEAR, year);
            if (!TextUtils.isEmpty(lyricist))
                values.put(MediaStore.Audio.Media.COMPOSER, lyricist);
            if (!TextUtils.isEmpty(artist))
                values.put(MediaStore.Audio.Media.ALBUM_ARTIST, artist);
            // The selection is null because the URI already names the row. Any exception from the
            // update is caught below and only logged.
            cr.update(uri, values, null, null);
        } catch (Throwable t) {
            Logger2.logError(t);
        }
    }

    /**
     * Updates TITLE, ALBUM and ARTIST on one row, skipping each argument that is null or empty.
     * Unlike updateSongTags, the artist goes to the ARTIST column. Errors are logged and not
     * returned.
     */
    public static void updateSongMetadata(ContentResolver cr, long songId, String title, String album, String artist) {
        if (cr == null)
            return;
        try {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            ContentValues values = new ContentValues();
            AppUtils.updatePendingStatus(cr, uri, values);
            if (!TextUtils.isEmpty(title))
                values.put(MediaStore.Audio.Media.TITLE, title);
            if (!TextUtils.isEmpty(album))
                values.put(MediaStore.Audio.Media.ALBUM, album);
            if (!TextUtils.isEmpty(artist))
                values.put(MediaStore.Audio.Media.ARTIST, artist);
            cr.update(uri, values, null, null);
        } catch (Throwable t) {
            Logger2.logError(t);
        }
    }

    /**
     * Removes the genre's rows from the Genres table, one delete per MediaStore id in genre.ids;
     * the audio rows themselves are not touched. All deletes share one try, so the first failure
     * stops the loop and the remaining ids stay.
     */
    public static void deleteGenre(ContentResolver cr, Genre genre) {
        if (cr == null || genre == null)
            return;
        try {
            for (int i = 0; i < genre.ids.size(); i++) {
                // The selection uses the Media _ID constant, which names the same "_id" column in
                // the Genres table.
                cr.delete(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "="
                        + genre.ids.get(i), null);
            }
        } catch (Throwable t) {
            Logger2.logError(t);
        }
    }

    /**
     * Deletes the single audio row whose id matches song.id. Errors are logged and the method
     * returns normally.
     */
    public static void deleteSong(ContentResolver cr, Song song) {
        if (cr == null || song == null)
            return;
        try {
            cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=" + song.id, null);
        } catch (Throwable t) {
            Logger2.logError(t);
        }
    }

    /**
     * Deletes every audio row with this ALBUM_ID. There is no IS_MUSIC, duration or blacklist
     * filter, so it can also remove rows that the album readers here never list.
     */
    public static void deleteAlbum(ContentResolver cr, Album album) {
        if (cr == null || album == null)
            return;
        try {
            cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.ALBUM_ID + "=" + album.id,
                    null);
        } catch (Throwable t) {
            Logger2.logError(t);
        }
    }

    /**
     * Deletes every audio row credited to this ARTIST_ID, with no music or blacklist filter, in
     * one delete call.
     */
    public static void deleteArtist(ContentResolver cr, Artist artist) {
        if (cr == null || artist == null)
            return;
        try {
            cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.ARTIST_ID + "=" + artist.id,
                    null);
        } catch (Throwable t) {
            Logger2.logError(t);
        }
    }

    /**
     * Deletes only the rows for files directly inside the folder. For "/m/Rock", the prefix
     * "/m/Rock/" matches "/m/Rock/a.mp3" with the first pattern, while "/m/Rock/Live/b.mp3" also
     * matches the NOT LIKE pattern and is kept. Subfolders therefore survive.
     */
    public static void deleteFolder(ContentResolver cr, Folder folder) {
        if (cr == null || folder == null)
            return;
        try {
            String folderPrefix = folder.path + File.separator;
            cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?",
                    new String[] { folderPrefix + "%", folderPrefix + "%" + File.separator + "%" });
        } catch (Throwable t) {
            Logger2.logError(t);
        }
    }

    // ========================================================================
    // FOLDER QUERIES
    // ========================================================================

    public static boolean isSingleAlbumFolder(Context context, String folderPath) {
        // Returns true when every music row directly in the folder has the same ALBUM_ID. This
        // includes a folder with no such rows, because singleId then stays null. It returns false
        // at the first different id or on any error. Blacklisted files are not excluded from the
        // check.
        if (context == null || TextUtils.isEmpty(folderPath))
            return false;
        Cursor songCursor = null;
        try {
            String localPath = folderPath;
            // The trailing separator keeps "/m/Rock" from also matching "/m/Rockabilly/..."
            // through the LIKE prefix.
            if (!localPath.endsWith(File.separator))
                localPath += File.separator;
            String folderPathSelection = MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.DATA
                    + " NOT LIKE ?";
            Long singleId = null;
            // Same two-pattern scheme as deleteFolder: the second pattern excludes any path with
            // another separator after the folder prefix, which keeps the check to direct children.
            String[] selectionArgs = { localPath + "%", localPath + "%" + File.separator + "%" };
            String[] projection = { MediaStore.Audio.Media.ALBUM_ID };
            ContentResolver cr = context.getContentResolver();
            songCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC
                    + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">0 AND " + folderPathSelection, selectionArgs,
                            null);
            if (songCursor != null) {
                while (songCursor.moveToNext()) {
                    long id = songCursor.getLong(0);
                    if (singleId == null) {
                        singleId = id;
                    } else if (singleId != id) {
                        return false;
                    }
                }
            }
        } catch (Throwable t) {
            Logger2.logError(t);
            return false;
        } finally {
            if (songCursor != null) {
                songCursor.close();
            }
        }
        return true;
    }

    /**
     * Runs one prefix query for every music file at any depth under dir and splits the rows. A
     * file inside a subfolder adds to that subfolder's count, and a file directly in dir becomes a
     * Song. Returns the folders in folder-comparator order and the songs in "folderSort" order.
     * Returns null, not an empty pair, when context or dir is null.
     */
    public static Pair<List<Folder>, List<Song>> getFolderContents(Context context, File dir) {
        if (context == null || dir == null)
            return null;
        String folderPath = dir.getPath();
        ContentResolver cr = context.getContentResolver();
        Map<String, Folder> allFolders = new ArrayMap<String, Folder>();
        List<Song> allSongs = new ArrayList<Song>();
        int sortType = 0;
        boolean shouldSongSortReverse = true;
        Cursor cursor = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            sortType = prefs.getInt("folderSort", 0);
            // Despite the variable's name, true (the default) keeps the sorted order. The songs
            // are reversed only when "folderSortAsc" is false.
            shouldSongSortReverse = prefs.getBoolean("folderSortAsc", true);
            String[] columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID };
            String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">0"
                    + " AND " + MediaStore.Audio.Media.DATA + " LIKE ?";
            // The separator is added before the path is used both as the LIKE prefix and as the
            // offset into each song path below, so both must see the same value.
            if (!folderPath.endsWith(File.separator))
                folderPath += File.separator;
            String orderBy;
            if (sortType == 1)
                orderBy = MediaStore.Audio.Media.TRACK + " ASC";
            else if (sortType == 3)
                orderBy = MediaStore.Audio.Media.DATE_ADDED + " DESC";
            else
                orderBy = MediaStore.Audio.Media.TITLE + " ASC";
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection,
                    new String[] { folderPath + "%" }, orderBy);
            if (cursor != null) {
                List<String> blacklist = getBlacklistPaths(context);
                while (cursor.moveToNext()) {
                    String songPath = cursor.getString(2);
                    if (isInBlacklist(blacklist, songPath))
                        continue;
                    // The search for the next separator starts right after the folder prefix. With
                    // folderPath "/m/" and "/m/Rock/a.mp3" it finds index 7, so name is "Rock" and
                    // the row counts toward "/m/Rock". For "/m/b.mp3" it returns -1 and the row
                    // becomes a song. Because the search starts past index 0, any hit is positive.
                    int index = songPath.indexOf(File.separator, folderPath.length());
                    if (index > 0) {
                        String name = songPath.substring(folderPath.length(), index);
                        Folder folder = allFolders.get(name);
                        if (folder == null) {
                            folder = new Folder(folderPath + name);
                            allFolders.put(name, folder);
                        }
                        // A subfolder's count includes files at every depth below it, excluding
                        // blacklisted ones, because the query itself is recursive.
                        folder.songCount++;
                    } else {
                        Song song = new Song();
                        song.id = cursor.getLong(0);
                        song.title = cursor.getString(1);
                        song.path = songPath;
                        song.duration = cursor.getLong(3);
                        song.artist = cursor.getString(4);
                        song.artistId = cursor.getLong(5);
                        song.album = cursor.getString(6);
                        song.albumId = cursor.getLong(7);
                        allSongs.add(song);
                    }
                }
            }
        } catch (Throwable t) {
            Logger2.logError(t);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Folders always use the folder comparator and are never reversed. Only the song list
        // follows sortType and the ascending flag.
        List<Folder> allFolders2 = new ArrayList<Folder>(allFolders.values());
        AppUtils.sortSafely(allFolders2, Comparators.getFolderComparator());
        // Code mapping: 2 artist, 1 album, 0 title, 4 file name, 5 timestamp. Code 3 keeps the SQL
        // DATE_ADDED DESC order.
        if (sortType == 2)
            AppUtils.sortSafely(allSongs, Comparators.getSongArtistComparator());
        else if (sortType == 1)
            AppUtils.sortSafely(allSongs, Comparators.getSongAlbumComparator());
        else if (sortType == 0)
            AppUtils.sortSafely(allSongs, Comparators.getSongTitleComparator());
        else if (sortType == 4)
            AppUtils.sortSafely(allSongs, Comparators.songFileNameComparator);
        else if (sortType == 5)
            AppUtils.sortSafely(allSongs, Comparators.songTimestampComparator);
        if (!shouldSongSortReverse)
            Collections.reverse(allSongs);
        return new Pair<List<Folder>, List<Song>>(allFolders2, allSongs);
    }

    /**
     * Lists the songs directly in the folder, or everything below it when recursive is true,
     * sorted by "folderSort" and reversed when "folderSortAsc" is false. The blacklist is applied
     * only in recursive mode. A null folder or context gives an empty list.
     */
    public static List<Song> getFolderSongs(Context context, Folder folder, boolean recursive) {
        if (Logger2.enabled)
            Logger2.start();
        List<Song> songs = new ArrayList<Song>();
        int sortType = 0;
        boolean shouldSongSortReverse = true;
        if (folder != null && context != null) {
            ContentResolver cr = context.getContentResolver();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            sortType = prefs.getInt("folderSort", 0);
            shouldSongSortReverse = prefs.getBoolean("folderSortAsc", true);
            Cursor cursor = null;
            try {
                String[] columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID };
                List<String> blacklist = null;
                String selection;
                String[] selectionArgs;
                // folder.path is taken without a trailing separator, so "/m/Rock" becomes the
                // prefix "/m/Rock/" and sibling folders sharing the name stem are not matched.
                String folderPath = folder.path + File.separator;
                if (recursive) {
                    selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">0"
                            + " AND " + MediaStore.Audio.Media.DATA + " LIKE ?";
                    selectionArgs = new String[] { folderPath + "%" };
                    // The blacklist is loaded only for the recursive query. In the other mode it
                    // stays null and the check below is skipped for every row.
                    blacklist = getBlacklistPaths(context);
                } else {
                    String folderPathSelection = MediaStore.Audio.Media.DATA + " LIKE ? AND "
                            + MediaStore.Audio.Media.DATA + " NOT LIKE ?";
                    selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">0"
                            + " AND " + folderPathSelection;
                    // The second pattern drops any row with a further separator after the prefix,
                    // which limits the result to direct children.
                    selectionArgs = new String[] { folderPath + "%", folderPath + "%" + File.separator + "%" };
                }
                String orderBy;
                if (sortType == 1)
                    orderBy = MediaStore.Audio.Media.TRACK + " ASC";
                else if (sortType == 3)
                    orderBy = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                else
                    orderBy = MediaStore.Audio.Media.TITLE + " ASC";
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, orderBy);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(2);
                        // With a null blacklist the condition passes every row without calling
                        // isInBlacklist.
                        if (blacklist == null || !isInBlacklist(blacklist, path)) {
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
                        }
                    }
                }
            } catch (Throwable t) {
                Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // The same code mapping as getFolderContents: code 3 keeps the SQL DATE_ADDED DESC order
        // and the other codes re-sort in memory.
        if (sortType == 2)
            AppUtils.sortSafely(songs, Comparators.getSongArtistComparator());
        else if (sortType == 1)
            AppUtils.sortSafely(songs, Comparators.getSongAlbumComparator());
        else if (sortType == 0)
            AppUtils.sortSafely(songs, Comparators.getSongTitleComparator());
        else if (sortType == 4)
            AppUtils.sortSafely(songs, Comparators.songFileNameComparator);
        else if (sortType == 5)
            AppUtils.sortSafely(songs, Comparators.songTimestampComparator);
        if (!shouldSongSortReverse)
            Collections.reverse(songs);
        if (Logger2.enabled)
            Logger2.end("querySongs for folder with sort type");
        return songs;
    }

    /**
     * Builds one Folder for each directory that directly contains at least one non-blacklisted
     * music file. songCount is the number of such files in that directory only, not below it. The
     * result is sorted with the folder comparator, so the SQL path order does not decide the final
     * order.
     */
    public static List<Folder> getAllFolders(Context context) {
        if (Logger2.enabled)
            Logger2.start();
        Map<String, Folder> folders = new ArrayMap<String, Folder>();
        if (context != null) {
            Cursor cursor = null;
            ContentResolver cr = context.getContentResolver();
            try {
                List<String> blacklist = getBlacklistPaths(context);
                String[] projection = { MediaStore.Audio.Media.DATA };
                String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">0";
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null,
                        MediaStore.Audio.Media.DATA + " ASC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(0);
                        if (isInBlacklist(blacklist, path))
                            continue;
                        // The folder is the text before the last separator: "/m/Rock/a.mp3" counts
                        // toward "/m/Rock". A path without any separator is skipped.
                        int index = path.lastIndexOf(File.separator);
                        if (index >= 0) {
                            String folderPath = path.substring(0, index);
                            // The map is keyed by the full directory path, so every file in the
                            // same directory adds to one Folder object.
                            Folder folder = folders.get(folderPath);
                            if (folder == null) {
                                folder = new Folder(folderPath);
                                folders.put(folderPath, folder);
                            }
                            folder.songCount++;
                        }
                    }
                }
            } catch (Throwable t) {
                if (!(t instanceof SecurityException))
                    Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        List<Folder> folders2 = new ArrayList<Folder>(folders.values());
        AppUtils.sortSafely(folders2, Comparators.getFolderComparator());
        if (Logger2.enabled)
            Logger2.end("queryFolders");
        return folders2;
    }

    // ========================================================================
    // ALBUM QUERIES
    // ========================================================================

    public static Album getAlbumById(Context context, long albumId) {
        // Returns the album row with this id, or null when it is missing, the context is null or
        // the query fails. Artwork URLs are looked up only when the context itself implements
        // DatabaseHelperProvider, and then all album images are loaded to fill this one album.
        if (Logger2.enabled)
            Logger2.start();
        if (context != null) {
            Cursor cursor = null;
            try {
                Map<String, String> albumImages = null;
                if (context instanceof DatabaseHelperProvider) {
                    SQLiteOpenHelper helper = ((DatabaseHelperProvider) context).getDatabaseHelper();
                    albumImages = ImageDao.getAllAlbumImages(helper);
                }
                ContentResolver cr = context.getContentResolver();
                String[] columns = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ARTIST_ID };
                String selection = MediaStore.Audio.Albums._ID + "=" + albumId;
                String sortOrder = MediaStore.Audio.Albums.ALBUM + " ASC";
                cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, selection, null, sortOrder);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        Album album = new Album();
                        album.id = cursor.getLong(0);
                        album.title = cursor.getString(1);
                        album.artist = cursor.getString(2);
                        album.songCount = cursor.getInt(3);
                        album.artPath = cursor.getString(4);
                        album.artistId = cursor.getLong(5);
                        // The image key is the title and artist joined by "$", such as "Album
                        // A$Artist B". A null title or artist appears as the text "null" in the
                        // key.
                        if (albumImages != null)
                            album.artworkUrl = albumImages.get(album.title + "$" + album.artist);
                        return album;
                    }
                }
            } catch (Throwable t) {
                Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
                if (Logger2.enabled)
                    Logger2.end("queryAlbum with id");
            }
        }
        return null;
    }

    /**
     * Songs in the library take their album from getAlbumById, which can return null. Other songs
     * get an Album built from the song's own album fields, with songCount and artPath left unset
     * and artwork looked up for that album when the context provides a database helper.
     */
    public static Album getAlbumOfSong(Context context, Song song) {
        if (song == null)
            return null;
        if (song.isInLibrary()) {
            return getAlbumById(context, song.albumId);
        }
        Album album = new Album();
        album.id = song.albumId;
        album.title = song.album;
        album.artist = song.artist;
        album.artistId = song.artistId;
        if (context instanceof DatabaseHelperProvider) {
            SQLiteOpenHelper helper = ((DatabaseHelperProvider) context).getDatabaseHelper();
            album.artworkUrl = ImageDao.getAlbumImage(helper, album);
        }
        return album;
    }

    /**
     * Returns the album's music track with the lowest TRACK value, or null. The "limit" query
     * parameter asks the provider for one row, but only the first row is read either way. No
     * blacklist check is made here.
     */
    public static Song getFirstSongOfAlbum(Context context, Album album) {
        if (context == null || album == null)
            return null;
        Cursor cursor = null;
        try {
            String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">0"
                    + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=" + album.id;
            String[] columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID };
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();
            cursor = context.getContentResolver().query(uri, columns, selection, null, MediaStore.Audio.Media.TRACK
                    + " ASC");
            if (cursor != null && cursor.moveToFirst()) {
                Song song = new Song();
                song.id = cursor.getLong(0);
                song.title = cursor.getString(1);
                song.path = cursor.getString(2);
                song.duration = cursor.getLong(3);
                song.artist = cursor.getString(4);
                song.artistId = cursor.getLong(5);
                song.album = cursor.getString(6);
                song.albumId = cursor.getLong(7);
                return song;
            }
        } catch (Throwable t) {
            Logger2.logError(t);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Sort codes from "albumMSort": 0 title comparator, 1 key comparator, and 2 the SQL LAST_YEAR
     * ASC order. Any other code keeps the SQL title order. Albums with an empty title are dropped.
     * filterAlbumsWithSongs then recounts songs and removes albums whose tracks are all
     * blacklisted, which it does only when a blacklist exists.
     */
    public static List<Album> getAllAlbums(Context context) {
        if (Logger2.enabled)
            Logger2.start();
        List<Album> albums = new ArrayList<Album>();
        boolean shouldAlbumSortReverse = true;
        int sortType = 0;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            sortType = prefs.getInt("albumMSort", 0);
            shouldAlbumSortReverse = prefs.getBoolean("albumMSortAsc", true);
            Cursor cursor = null;
            try {
                Map<String, String> albumImages = null;
                if (context instanceof DatabaseHelperProvider) {
                    SQLiteOpenHelper helper = ((DatabaseHelperProvider) context).getDatabaseHelper();
                    albumImages = ImageDao.getAllAlbumImages(helper);
                }
                ContentResolver cr = context.getContentResolver();
                String orderBy;
                if (sortType == 2)
                    orderBy = MediaStore.Audio.Albums.LAST_YEAR + " ASC";
                else
                    orderBy = MediaStore.Audio.Albums.ALBUM + " ASC";
                String[] columns = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ARTIST_ID, };
                cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Album album = new Album();
                        album.id = cursor.getLong(0);
                        album.title = cursor.getString(1);
                        album.artist = cursor.getString(2);
                        album.songCount = cursor.getInt(3);
                        album.artPath = cursor.getString(4);
                        album.artistId = cursor.getLong(5);
                        // key is set to the album artist, so the key comparator in code 1 orders
                        // this list by artist. getArtistAlbums, searchAlbums and getGenreContents
                        // also sort with the key comparator but leave key as the Album object
                        // holds it.
                        album.key = album.artist;
                        if (albumImages != null)
                            album.artworkUrl = albumImages.get(album.title + "$" + album.artist);
                        if (!TextUtils.isEmpty(album.title)) {
                            albums.add(album);
                        }
                    }
                }
            } catch (Throwable t) {
                if (!(t instanceof SecurityException))
                    Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // Called even with a null context, in which case the list comes back unchanged.
        albums = filterAlbumsWithSongs(context, albums, null, null);
        if (sortType == 0)
            AppUtils.sortSafely(albums, Comparators.getAlbumTitleComparator());
        else if (sortType == 1)
            AppUtils.sortSafely(albums, Comparators.getAlbumKeyComparator());
        if (!shouldAlbumSortReverse)
            Collections.reverse(albums);
        if (Logger2.enabled)
            Logger2.end("queryAlbums with sort type");
        return albums;
    }

    /**
     * Requires a non-null artist: artist.id is read in the query and again, outside any try, when
     * building the filter selection. "artistSort" and "artistSortAsc" are the same keys used by
     * getArtistSongs, so one setting orders both lists. Code 3 keeps the LAST_YEAR order, code 2
     * keeps the provider order, and other codes are re-sorted with the key comparator.
     */
    public static List<Album> getArtistAlbums(Context context, Artist artist) {
        if (Logger2.enabled)
            Logger2.start();
        List<Album> albums = new ArrayList<Album>();
        boolean shouldAlbumSortReverse = true;
        int sortType = 0;
        if (context != null) {
            Cursor cursor = null;
            try {
                Map<String, String> albumImages = null;
                if (context instanceof DatabaseHelperProvider) {
                    SQLiteOpenHelper helper = ((DatabaseHelperProvider) context).getDatabaseHelper();
                    albumImages = ImageDao.getAllAlbumImages(helper);
                }
                ContentResolver cr = context.getContentResolver();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                sortType = prefs.getInt("artistSort", 0);
                shouldAlbumSortReverse = prefs.getBoolean("artistSortAsc", true);
                String orderBy;
                if (sortType == 3)
                    orderBy = MediaStore.Audio.Albums.LAST_YEAR + " ASC";
                else if (sortType == 2)
                    orderBy = null;
                else
                    orderBy = MediaStore.Audio.Albums.ALBUM + " ASC";
                String[] columns = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ARTIST_ID, };
                // Filters Albums rows on their ARTIST_ID, so an album appears here only when the
                // provider lists this artist as the album's artist, not merely as the artist of
                // one track.
                cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns,
                        MediaStore.Audio.Albums.ARTIST_ID + "=" + artist.id, null, orderBy);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Album album = new Album();
                        album.id = cursor.getLong(0);
                        album.title = cursor.getString(1);
                        album.artist = cursor.getString(2);
                        album.songCount = cursor.getInt(3);
                        album.artPath = cursor.getString(4);
                        album.artistId = cursor.getLong(5);
                        if (albumImages != null)
                            album.artworkUrl = albumImages.get(album.title + "$" + album.artist);
                        if (!TextUtils.isEmpty(album.title)) {
                            albums.add(album);
                        }
                    }
                }
            } catch (Throwable t) {
                Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // This selection is passed to filterAlbumsWithSongs, which runs it against the Media
        // table. The recount then looks only at this artist's own songs inside those albums.
        String artistFilterKey = MediaStore.Audio.Albums.ARTIST_ID + "=" + artist.id;
        albums = filterAlbumsWithSongs(context, albums, artistFilterKey, null);
        if (sortType != 3 && sortType != 2)
            AppUtils.sortSafely(albums, Comparators.getAlbumKeyComparator());
        if (!shouldAlbumSortReverse)
            Collections.reverse(albums);
        if (Logger2.enabled)
            Logger2.end("queryAlbums for artist");
        return albums;
    }

    /**
     * Works like searchSongs: it appends matching albums to the caller's list, returns false with
     * nothing added when more Albums rows match than limit, and otherwise returns true, even after
     * an error. Empty titles are not dropped here. The whole caller list is sorted with the key
     * comparator at the end.
     */
    public static boolean searchAlbums(Context context, String keyword, List<Album> albums, int limit) {
        if (Logger2.enabled)
            Logger2.start();
        if (context != null) {
            Cursor cursor = null;
            try {
                Map<String, String> albumImages = null;
                if (context instanceof DatabaseHelperProvider) {
                    SQLiteOpenHelper helper = ((DatabaseHelperProvider) context).getDatabaseHelper();
                    albumImages = ImageDao.getAllAlbumImages(helper);
                }
                ContentResolver cr = context.getContentResolver();
                String[] columns = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ARTIST_ID, };
                String selection = MediaStore.Audio.Albums.ALBUM + " LIKE ?";
                String sortOrder = MediaStore.Audio.Albums.ALBUM + " ASC";
                cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, selection,
                        new String[] { "%" + keyword + "%" }, sortOrder);
                if (cursor != null) {
                    if (cursor.getCount() <= limit) {
                        List<Album> albums2 = new ArrayList<Album>();
                        while (cursor.moveToNext()) {
                            Album album = new Album();
                            album.id = cursor.getLong(0);
                            album.title = cursor.getString(1);
                            album.artist = cursor.getString(2);
                            album.songCount = cursor.getInt(3);
                            album.artPath = cursor.getString(4);
                            album.artistId = cursor.getLong(5);
                            if (albumImages != null)
                                album.artworkUrl = albumImages.get(album.title + "$" + album.artist);
                            albums2.add(album);
                        }
                        // The recount runs against the Media table with the same LIKE on the
                        // songs' ALBUM column. Only songs whose album text contains the keyword
                        // count toward each album.
                        albums2 = filterAlbumsWithSongs(context, albums2, MediaStore.Audio.Albums.ALBUM + " LIKE ?",
                                new String[] { "%" + keyword + "%" });
                        albums.addAll(albums2);
                    } else {
                        return false;
                    }
                }
            } catch (Throwable t) {
                Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        AppUtils.sortSafely(albums, Comparators.getAlbumKeyComparator());
        if (Logger2.enabled)
            Logger2.end("queryAlbums with search keyword");
        return true;
    }

    /**
     * Counts Albums rows per ARTIST_ID. Three album rows for artist 5 give get(5) = 3, and artists
     * with no album rows return null from get, which callers treat as having no albums. The result
     * is empty, never null, for a null resolver or a failed query.
     */
    public static LongSparseArray<Integer> countAlbumsPerArtist(ContentResolver cr) {
        LongSparseArray<Integer> albumsPerArtistId = new LongSparseArray<Integer>();
        if (cr == null)
            return albumsPerArtistId;
        Cursor cursor = null;
        try {
            cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Albums.ARTIST_ID }, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    Integer value = albumsPerArtistId.get(id);
                    if (value == null) {
                        albumsPerArtistId.put(id, 1);
                    } else {
                        albumsPerArtistId.put(id, value + 1);
                    }
                }
            }
        } catch (Throwable t) {
            if (!(t instanceof SecurityException))
                Logger2.logError(t);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return albumsPerArtistId;
    }

    // ========================================================================
    // ARTIST QUERIES
    // ========================================================================

    public static List<Artist> getAllArtists(Context context) {
        // Reads "showOptions", which defaults to "artist". In that mode every artist row is a
        // candidate. In any other mode only artists that are the album artist of at least one
        // album are kept. Names and images are attached, empty names dropped, and the list passed
        // to filterArtistsWithSongs and sorted with the artist comparator.
        if (Logger2.enabled)
            Logger2.start();
        List<Artist> artists = new ArrayList<Artist>();
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean showArtistOnly = "artist".equals(prefs.getString("showOptions", "artist"));
            ContentResolver cr = context.getContentResolver();
            // The album counts are taken before the artist query. They decide whether an artist is
            // kept and supply albumCount unless filterArtistsWithSongs recomputes it.
            LongSparseArray<Integer> albumsPerArtist = countAlbumsPerArtist(cr);
            Map<String, String> artistInfos = null;
            Map<String, String> artistImages = null;
            if (context instanceof DatabaseHelperProvider) {
                SQLiteOpenHelper helper = ((DatabaseHelperProvider) context).getDatabaseHelper();
                artistInfos = ArtistInfoStore.getAllArtistInfo(helper);
                artistImages = ImageDao.getAllArtistImages(helper);
            }
            Cursor cursor = null;
            try {
                String[] columns = { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS, };
                String orderBy = MediaStore.Audio.Artists.ARTIST + " ASC";
                cursor = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        Integer albumCount = albumsPerArtist.get(id);
                        if (showArtistOnly || albumCount != null) {
                            Artist artist = new Artist();
                            artist.id = id;
                            artist.name = cursor.getString(1);
                            // In artist mode, a row with a null name or a name containing "&" is
                            // skipped unless it owns albums. For example "A & B" with no album
                            // rows is skipped, but kept if it is the album artist of one album.
                            if ((artist.name == null || artist.name.contains("&")) && showArtistOnly && albumCount == null)
                                continue;
                            artist.albumCount = albumCount == null ? 0 : albumCount;
                            artist.songCount = cursor.getInt(2);
                            if (artistInfos != null)
                                artist.imagePath = artistInfos.get(artist.id + "$" + artist.name);
                            if (artistImages != null)
                                artist.imageUrl = artistImages.get(artist.name);
                            if (!TextUtils.isEmpty(artist.name))
                                artists.add(artist);
                        }
                    }
                }
            } catch (Throwable t) {
                if (!(t instanceof SecurityException))
                    Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // Called even with a null context, in which case the list is returned as built.
        artists = filterArtistsWithSongs(context, artists, null, null);
        AppUtils.sortSafely(artists, Comparators.getArtistComparator());
        if (Logger2.enabled)
            Logger2.end("queryArtists");
        return artists;
    }

    /**
     * Returns the artist row with this id, or null. Album and track counts come straight from the
     * Artists table and are not recounted against the blacklist, unlike the list readers. Image
     * info is filled only when the context is a DatabaseHelperProvider.
     */
    public static Artist getArtistById(Context context, long artistId) {
        if (Logger2.enabled)
            Logger2.start();
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                String[] columns = {
                        MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
                };
                String selection = MediaStore.Audio.Artists._ID + "=" + artistId;
                String sortOrder = MediaStore.Audio.Artists.ARTIST + " ASC";
                cursor = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, columns, selection, null, sortOrder);
                if (cursor != null && cursor.moveToNext()) {
                    Artist artist = new Artist();
                    artist.id = cursor.getLong(0);
                    artist.name = cursor.getString(1);
                    artist.albumCount = cursor.getInt(2);
                    artist.songCount = cursor.getInt(3);
                    if (context instanceof DatabaseHelperProvider) {
                        SQLiteOpenHelper helper = ((DatabaseHelperProvider) context).getDatabaseHelper();
                        artist.imagePath = ArtistInfoStore.getArtistInfo(helper, artist);
                        artist.imageUrl = ImageDao.getArtistImage(helper, artist);
                    }
                    return artist;
                }
            } catch (Throwable t) {
                Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
                if (Logger2.enabled)
                    Logger2.end("queryArtist with id");
            }
        }
        return null;
    }

    /**
     * Applies the same mode and "&" rules as getAllArtists to artists whose name contains the
     * keyword. It returns false with nothing added when more Artists rows match than limit, and
     * otherwise returns true. Album counts and image maps are loaded only after the limit check
     * passes. Unlike getAllArtists, rows with an empty name are not dropped.
     */
    public static boolean searchArtists(Context context, String keyword, List<Artist> artists, int limit) {
        if (Logger2.enabled)
            Logger2.start();
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean showArtistOnly = "artist".equals(prefs.getString("showOptions", "artist"));
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                String[] columns = { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS, };
                String selection = MediaStore.Audio.Artists.ARTIST + " LIKE ?";
                String sortOrder = MediaStore.Audio.Artists.ARTIST + " ASC";
                cursor = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, columns, selection,
                        new String[] { "%" + keyword + "%" }, sortOrder);
                if (cursor != null) {
                    if (cursor.getCount() <= limit) {
                        List<Artist> artists2 = new ArrayList<Artist>();
                        LongSparseArray<Integer> albumCounts = countAlbumsPerArtist(cr);
                        Map<String, String> artistInfos = null;
                        Map<String, String> artistImages = null;
                        if (context instanceof DatabaseHelperProvider) {
                            SQLiteOpenHelper helper = ((DatabaseHelperProvider) context).getDatabaseHelper();
                            artistInfos = ArtistInfoStore.getAllArtistInfo(helper);
                            artistImages = ImageDao.getAllArtistImages(helper);
                        }
                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(0);
                            Integer albumCount = albumCounts.get(id);
                            if (showArtistOnly || albumCount != null) {
                                Artist artist = new Artist();
                                artist.id = id;
                                artist.name = cursor.getString(1);
                                if ((artist.name == null || artist.name.contains("&")) && showArtistOnly && albumCount == null)
                                    continue;
                                artist.albumCount = albumCount == null ? 0 : albumCount;
                                artist.songCount = cursor.getInt(2);
                                if (artistInfos != null)
                                    artist.imagePath = artistInfos.get(artist.id + "$" + artist.name);
                                if (artistImages != null)
                                    artist.imageUrl = artistImages.get(artist.name);
                                artists2.add(artist);
                            }
                        }
                        // The recount runs against the Media table with the keyword applied to
                        // each song's ARTIST column, so only songs whose credited artist matches
                        // count toward an artist.
                        artists2 = filterArtistsWithSongs(context, artists2, MediaStore.Audio.Artists.ARTIST + " LIKE ?",
                                new String[] { "%" + keyword + "%" });
                        artists.addAll(artists2);
                    } else {
                        return false;
                    }
                }
            } catch (Throwable t) {
                Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // Sorts the whole caller list with the artist comparator, including entries that were
        // added before this call.
        AppUtils.sortSafely(artists, Comparators.getArtistComparator());
        if (Logger2.enabled)
            Logger2.end("queryArtists with search keyword");
        return true;
    }

    // ========================================================================
    // "FILTER WITH SONGS" HELPERS
    // ========================================================================

    public static List<Album> filterAlbumsWithSongs(Context context, List<Album> albums, String selection,
            String[] selectionArgs) {
        // With no blacklist the input list is returned unchanged and keeps the counts from the
        // Albums table. Otherwise one Media query, narrowed by the optional selection, counts the
        // non-blacklisted songs of each input album. It replaces songCount and drops albums with
        // none left. For example, an album of 3 tracks with one in a blacklisted folder ends with
        // songCount 2. On failure the input list is returned, and it may already hold some
        // replaced counts.
        if (context == null)
            return albums;
        Cursor cursor = null;
        try {
            List<String> blacklist = getBlacklistPaths(context);
            if (blacklist == null || blacklist.isEmpty())
                return albums;
            ContentResolver cr = context.getContentResolver();
            // The albums are indexed by id for the lookups below. If two input albums share an id,
            // the later one is the one counted.
            LongSparseArray<Album> albumIds = new LongSparseArray<Album>(albums.size());
            for (Album album : albums) {
                albumIds.put(album.id, album);
            }
            LongSparseArray<Album> albums2 = new LongSparseArray<Album>();
            String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID };
            String where;
            if (TextUtils.isEmpty(selection))
                where = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">0";
            else
                where = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">0 AND "
                        + selection;
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (isInBlacklist(blacklist, cursor.getString(0)))
                        continue;
                    long albumId = cursor.getLong(1);
                    Album album = albums2.get(albumId);
                    if (album == null) {
                        album = albumIds.get(albumId);
                        if (album != null) {
                            // The first counted song resets songCount to 1, so the provider's
                            // count is overwritten only for albums that still have a song. Dropped
                            // albums keep their old count on the object.
                            album.songCount = 1;
                            albums2.put(albumId, album);
                        }
                    } else {
                        album.songCount++;
                    }
                }
            }
            int len = albums2.size();
            List<Album> albums3 = new ArrayList<Album>(len);
            // The set holds the same instances taken from the input, so the contains check finds
            // them by Album's equals.
            ArraySet<Album> tempAlbums = new ArraySet<Album>();
            for (int i = 0; i < len; ++i) {
                tempAlbums.add(albums2.valueAt(i));
            }
            // The input list is walked rather than the id-ordered array, so the result keeps the
            // caller's order, such as title or year from the query.
            for (Album album : albums) {
                if (tempAlbums.contains(album)) {
                    albums3.add(album);
                }
            }
            return albums3;
        } catch (Throwable t) {
            Logger2.logError(t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return albums;
    }

    /**
     * With no blacklist the input is returned unchanged. Otherwise it counts non-blacklisted songs
     * per credited artist and drops artists with none. It also sets albumCount to the number of
     * distinct albums in which the Albums table names that artist as album artist and the artist
     * has a remaining song. On failure the input list is returned.
     */
    public static List<Artist> filterArtistsWithSongs(Context context, List<Artist> artists,
            String selection, String[] selectionArgs) {
        if (context == null)
            return artists;
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            List<String> blacklist = getBlacklistPaths(context);
            if (blacklist == null || blacklist.isEmpty())
                return artists;
            ContentResolver cr = context.getContentResolver();
            // Build album -> artist relationship
            LongSparseArray<Long> albumArtistIds = new LongSparseArray<Long>();
            String[] albumProjection = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ARTIST_ID };
            // The album-to-artist map is read with no selection, so every album is included
            // whatever the song filter is.
            cursor2 = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumProjection, null, null, null);
            if (cursor2 != null) {
                while (cursor2.moveToNext()) {
                    long id = cursor2.getLong(0);
                    long arId = cursor2.getLong(1);
                    albumArtistIds.put(id, arId);
                }
            }
            LongSparseArray<Artist> artistIds = new LongSparseArray<Artist>(artists.size());
            for (Artist artist : artists) {
                artistIds.put(artist.id, artist);
            }
            LongSparseArray<Artist> artists2 = new LongSparseArray<Artist>();
            LongSparseArray<IdCodec> artistAlbums = new LongSparseArray<IdCodec>();
            String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ARTIST_ID };
            String where;
            if (TextUtils.isEmpty(selection))
                where = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">0";
            else
                where = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">0 AND "
                        + selection;
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (isInBlacklist(blacklist, cursor.getString(0)))
                        continue;
                    long albumId = cursor.getLong(1);
                    long artistId = cursor.getLong(2);
                    Artist artist = artists2.get(artistId);
                    if (artist == null) {
                        artist = artistIds.get(artistId);
                        if (artist != null) {
                            artist.songCount = 1;
                            artists2.put(artistId, artist);
                        }
                    } else {
                        artist.songCount++;
                    }
                    // Album credit needs both to match. A song by artist 7 on album 30 whose album
                    // artist is 9 adds to artist 7's songCount but not to its album count.
                    Long arId = albumArtistIds.get(albumId);
                    if (arId != null && arId == artistId) {
                        IdCodec albumIds = artistAlbums.get(artistId);
                        if (albumIds == null) {
                            albumIds = new IdCodec();
                            artistAlbums.put(artistId, albumIds);
                        }
                        if (!albumIds.contains(albumId))
                            albumIds.add(albumId);
                    }
                }
            }
            // LongSparseArray keeps its keys in ascending order, so the result comes out in artist
            // id order and not in the input's order. Callers re-sort it.
            int len = artists2.size();
            List<Artist> artists3 = new ArrayList<Artist>(len);
            for (int i = 0; i < len; ++i) {
                Artist artist = artists2.valueAt(i);
                IdCodec albumIds = artistAlbums.get(artist.id);
                if (albumIds != null) {
                    artist.albumCount = albumIds.size();
                } else {
                    artist.albumCount = 0;
                }
                artists3.add(artist);
            }
            return artists3;
        } catch (Throwable t) {
            Logger2.logError(t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        return artists;
    }

    // ========================================================================
    // GENRE QUERIES
    // ========================================================================

    public static Pair<List<Song>, List<Album>> getGenreContents(Context context, Genre genre) {
        // Returns the genre's songs and the albums those songs belong to. A genre with one
        // MediaStore id is read in a single query in SQL order. Several ids are read one by one
        // and merged by audio id. Albums are then taken from the Albums table for the collected
        // album ids. Both lists follow "genreSort", and both are reversed when "genreSortAsc" is
        // false.
        if (Logger2.enabled)
            Logger2.start();
        List<Song> songs = new ArrayList<Song>();
        List<Album> albums = new ArrayList<Album>();
        int sortType = 0;
        boolean shouldSongSortReverse = true;
        if (context != null && genre != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            sortType = prefs.getInt("genreSort", 0);
            shouldSongSortReverse = prefs.getBoolean("genreSortAsc", true);
            ContentResolver cr = context.getContentResolver();
            IdCodec albumIds = new IdCodec();
            Cursor cursor = null;
            // With no ids neither branch runs and both lists stay empty.
            if (genre.ids.size() == 1) {
                try {
                    String[] columns = { MediaStore.Audio.Genres.Members.AUDIO_ID,
                            MediaStore.Audio.Genres.Members.TITLE, MediaStore.Audio.Genres.Members.DATA,
                            MediaStore.Audio.Genres.Members.DURATION, MediaStore.Audio.Genres.Members.ARTIST,
                            MediaStore.Audio.Genres.Members.ARTIST_ID, MediaStore.Audio.Genres.Members.ALBUM,
                            MediaStore.Audio.Genres.Members.ALBUM_ID };
                    List<String> blacklist = getBlacklistPaths(context);
                    String orderBy;
                    if (sortType == 1)
                        orderBy = MediaStore.Audio.Genres.Members.TRACK + " ASC";
                    else if (sortType == 3)
                        orderBy = MediaStore.Audio.Genres.Members.DATE_ADDED + " DESC";
                    else
                        orderBy = MediaStore.Audio.Genres.Members.TITLE + " ASC";
                    cursor = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", genre.ids.get(0)),
                            columns, MediaStore.Audio.Media.IS_MUSIC + "!=0 AND "
                                    + MediaStore.Audio.Media.DURATION + ">0", null, orderBy);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(2);
                            if (isInBlacklist(blacklist, path))
                                continue;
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
                            // Album ids are gathered as songs are read, for the Albums lookup
                            // below. Each album id is added once.
                            if (!albumIds.contains(song.albumId)) {
                                albumIds.add(song.albumId);
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger2.logError(t);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else if (genre.ids.size() > 1) {
                try {
                    String[] columns = { MediaStore.Audio.Genres.Members.AUDIO_ID, MediaStore.Audio.Genres.Members.TITLE,
                            MediaStore.Audio.Genres.Members.DATA, MediaStore.Audio.Genres.Members.DURATION,
                            MediaStore.Audio.Genres.Members.ARTIST, MediaStore.Audio.Genres.Members.ARTIST_ID,
                            MediaStore.Audio.Genres.Members.ALBUM, MediaStore.Audio.Genres.Members.ALBUM_ID,
                            sortType == 1 ? MediaStore.Audio.Genres.Members.TRACK
                                    : MediaStore.Audio.Genres.Members.DATE_ADDED };
                    List<String> blacklist = getBlacklistPaths(context);
                    LongSparseArray<TimedSong> uniqueSongs = new LongSparseArray<TimedSong>();
                    for (int i = 0; i < genre.ids.size(); i++) {
                        cursor = null;
                        try {
                            // These per-id queries pass no sort order, since the merged list is
                            // re-ordered afterwards.
                            cursor = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", genre.ids.get(i)),
                                    columns, MediaStore.Audio.Media.IS_MUSIC + "!=0 AND "
                                            + MediaStore.Audio.Media.DURATION + ">0", null, null);
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    String path = cursor.getString(2);
                                    if (isInBlacklist(blacklist, path))
                                        continue;
                                    Song song = new Song();
                                    song.id = cursor.getLong(0);
                                    song.title = cursor.getString(1);
                                    song.path = path;
                                    song.duration = cursor.getLong(3);
                                    song.artist = cursor.getString(4);
                                    song.artistId = cursor.getLong(5);
                                    song.album = cursor.getString(6);
                                    song.albumId = cursor.getLong(7);
                                    // Keyed on audio id: a song found under a second genre id
                                    // keeps the first TimedSong, including that row's TRACK or
                                    // DATE_ADDED value.
                                    if (!uniqueSongs.containsKey(song.id)) {
                                        TimedSong tsong = new TimedSong(song, cursor.getLong(8));
                                        uniqueSongs.put(song.id, tsong);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            Logger2.logError(t);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    // Codes 1 and 3 order the merged songs with TimedSong's own ordering. For code
                    // 1 the later album comparator sort sets the final order. Code 3 has no later
                    // sort, so this order is what the caller gets.
                    if (sortType == 3 || sortType == 1) {
                        List<TimedSong> tsongs = new ArrayList<TimedSong>();
                        for (int i = 0, len = uniqueSongs.size(); i < len; ++i) {
                            tsongs.add(uniqueSongs.valueAt(i));
                        }
                        Collections.sort(tsongs);
                        for (int i = 0, len = tsongs.size(); i < len; ++i) {
                            TimedSong tsong = tsongs.get(i);
                            Song song = tsong.song;
                            songs.add(song);
                            if (!albumIds.contains(song.albumId)) {
                                albumIds.add(song.albumId);
                            }
                        }
                    } else {
                        // The other codes copy the songs out in ascending audio id order, then
                        // sort them again below when the code is 0, 2 or 4.
                        for (int i = 0, len = uniqueSongs.size(); i < len; ++i) {
                            Song song = uniqueSongs.valueAt(i).song;
                            songs.add(song);
                            if (!albumIds.contains(song.albumId)) {
                                albumIds.add(song.albumId);
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger2.logError(t);
                }
            }
            // Scans all Albums rows and keeps those whose id is in the collected set. Unlike the
            // other album readers, artworkUrl is not filled here.
            if (albumIds.size() > 0) {
                try {
                    String[] columns = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                            MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                            MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ARTIST_ID, };
                    // The cursor variable is reused here. Every earlier cursor was closed in its
                    // own finally block before this query.
                    cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, null, null,
                            MediaStore.Audio.Albums.ALBUM + " ASC");
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            Album album = new Album();
                            album.id = cursor.getLong(0);
                            if (albumIds.contains(album.id)) {
                                album.title = cursor.getString(1);
                                album.artist = cursor.getString(2);
                                album.songCount = cursor.getInt(3);
                                album.artPath = cursor.getString(4);
                                album.artistId = cursor.getLong(5);
                                albums.add(album);
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger2.logError(t);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
        // Albums use the key comparator for codes 0 and 1 and the title comparator for code 2.
        // Other codes keep the SQL ALBUM ASC order.
        if (sortType == 1 || sortType == 0) {
            AppUtils.sortSafely(albums, Comparators.getAlbumKeyComparator());
        } else if (sortType == 2) {
            AppUtils.sortSafely(albums, Comparators.getAlbumTitleComparator());
        }
        // Albums share the songs' ascending flag, so both lists are reversed together.
        if (!shouldSongSortReverse)
            Collections.reverse(albums);
        if (sortType == 2)
            AppUtils.sortSafely(songs, Comparators.getSongArtistComparator());
        else if (sortType == 1)
            AppUtils.sortSafely(songs, Comparators.getSongAlbumComparator());
        else if (sortType == 0)
            AppUtils.sortSafely(songs, Comparators.getSongTitleComparator());
        else if (sortType == 4)
            AppUtils.sortSafely(songs, Comparators.songTimestampComparator);
        if (!shouldSongSortReverse)
            Collections.reverse(songs);
        if (Logger2.enabled)
            Logger2.end("queryGenreMembers");
        return new Pair<List<Song>, List<Album>>(songs, albums);
    }

    /**
     * Merges genre rows whose normalized names are equal ignoring case into one Genre that holds
     * every raw id. songCount and albumCount count distinct non-blacklisted members across those
     * ids. A row whose name normalizes to null is skipped. The task's cancel flag is checked
     * before each row, so a cancelled task gets the genres read so far.
     */
    public static List<Genre> getAllGenres(Context context, AsyncTask task) {
        if (Logger2.enabled)
            Logger2.start();
        Map<String, GenreEntry> genres = new ArrayMap<String, GenreEntry>();
        if (context != null) {
            Cursor cursor = null;
            Cursor cursor2 = null;
            try {
                String[] columns = { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };
                String[] columns2 = { MediaStore.Audio.Genres.Members._ID, MediaStore.Audio.Genres.Members.ALBUM_ID,
                        MediaStore.Audio.Genres.Members.AUDIO_ID, MediaStore.Audio.Genres.Members.DATA, };
                cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, columns, null,
                        null, null);
                List<String> blacklist = getBlacklistPaths(context);
                if (cursor != null) {
                    while (cursor.moveToNext() && (task == null || !task.isCancelled())) {
                        long id = cursor.getLong(0);
                        String name = cursor.getString(1);
                        name = GenreIds.normalize(name);
                        if (name == null)
                            continue;
                        // Lower-casing the key merges names such as "Rock" and "ROCK". The
                        // displayed name is taken from the first row that creates the entry.
                        String key = name.toLowerCase();
                        try {
                            cursor2 = context.getContentResolver().query(
                                    MediaStore.Audio.Genres.Members.getContentUri("external", id), columns2,
                                    MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION
                                            + ">0", null, null);
                            // A genre id whose member query returns no music rows is left out
                            // entirely, so empty genre rows never create a Genre.
                            if (cursor2 != null && cursor2.getCount() > 0) {
                                GenreEntry entry = genres.get(key);
                                if (entry == null) {
                                    Genre genre = new Genre();
                                    genre.name = name;
                                    entry = new GenreEntry(genre);
                                    genres.put(key, entry);
                                }
                                // The id is added before members are checked against the
                                // blacklist. A genre whose songs are all blacklisted is still
                                // listed, with a song count of 0.
                                entry.genre.ids.add(id);
                                while (cursor2.moveToNext()) {
                                    long albumId = cursor2.getLong(1);
                                    long songId = cursor2.getLong(2);
                                    String path = cursor2.getString(3);
                                    if (isInBlacklist(blacklist, path))
                                        continue;
                                    if (!entry.songIds.contains(songId)) {
                                        entry.songIds.add(songId);
                                    }
                                    if (!entry.albumIds.contains(albumId)) {
                                        entry.albumIds.add(albumId);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            Logger2.logError(t);
                        } finally {
                            if (cursor2 != null)
                                cursor2.close();
                        }
                    }
                }
            } catch (Throwable t) {
                if (!(t instanceof SecurityException))
                    Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // Counts come from the per-entry id collections, so a song listed under two merged genre
        // ids is counted once.
        List<Genre> genres2 = new ArrayList<Genre>();
        for (Map.Entry<String, GenreEntry> entry : genres.entrySet()) {
            Genre genre = entry.getValue().genre;
            genre.albumCount = entry.getValue().albumIds.size();
            genre.songCount = entry.getValue().songIds.size();
            genres2.add(genre);
        }
        AppUtils.sortSafely(genres2, Comparators.getGenreComparator());
        if (Logger2.enabled)
            Logger2.end("queryGenres");
        return genres2;
    }

    /**
     * Collects the id and path of every audio row, with no IS_MUSIC filter, whose DURATION reads
     * as 0. These are the rows that the DURATION>0 filter hides from every other reader. The list
     * is empty for a null resolver or a failed query. The count is logged when Logger2 is enabled.
     */
    public static List<TimestampedLabel> getInvalidSongs(ContentResolver cr) {
        List<TimestampedLabel> songs = new ArrayList<TimestampedLabel>();
        if (cr != null) {
            Cursor cursor = null;
            try {
                String[] columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION };
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long duration = cursor.getLong(2);
                        if (duration == 0) {
                            long id = cursor.getLong(0);
                            String path = cursor.getString(1);
                            songs.add(new TimestampedLabel(id, path));
                        }
                    }
                }
            } catch (Throwable t) {
                if (!(t instanceof SecurityException))
                    Logger2.logError(t);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (Logger2.enabled)
            Logger2.info("Invalid songs detected: " + songs.size());
        return songs;
    }
}
