/*
 * Turns a play-from-search request, a spoken query with optional intent extras, into a song list
 * and hands it to a MusicService. playFromSearch parses the request into SearchParams, which fixes
 * a SearchType and the fields that type uses, then runs a SearchQueryTask on ThreadPools.EXECUTOR.
 * The task's background step runs the lookup for that type through MediaStoreQueries, the
 * MediaStore genres table or the service's playlist database. When that finds nothing, it retries
 * the raw query as artist, genre, album, playlist and song. The post-execute step then shows a
 * no-result toast, queues the songs shuffled, or plays them in order.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import dall.studio.Dall.Player.model.Genre;
import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Voice search handling class
 * <p/>
 * Supports searching for artist name, album name, song name, or any combination of those
 */
public class SearchPlayer {
    /**
     * Used to keep track of the search string state
     */
    public static class SearchParams {
        /**
         * Never left at this default: every path of the constructor assigns a type.
         */
        public SearchType type = SearchType.ANY;
        public final String query;
        public String title;
        public String genre;
        public String artist;
        public String album;
        public String playlist;

        /**
         * An empty or null query gives ANY whatever the extras are, and a query with no extras
         * gives UNSTRUCTURED. Otherwise the focus extra picks the type and which extras are
         * copied, and a missing or unknown focus gives UNSTRUCTURED. Fields that are not copied
         * stay null, so an ALBUM search, for example, has a null title and playlist.
         */
        public SearchParams(String query, Bundle extras) {
            this.query = query;
            if (TextUtils.isEmpty(query)) {
                type = SearchType.ANY;
            } else if (extras == null) {
                type = SearchType.UNSTRUCTURED;
            } else {
                int sdkVersion = Build.VERSION.SDK_INT;
                final String mediaFocus = extras.getString("android.intent.extra.focus");
                if (TextUtils.equals(mediaFocus, "vnd.android.cursor.item/genre")) {
                    type = SearchType.GENRE;
                    genre = extras.getString("android.intent.extra.genre");
                    // Falls back to the spoken query, which is non-empty in this branch, so a
                    // GENRE search always has a name to look up.
                    if (TextUtils.isEmpty(genre)) {
                        genre = query;
                    }
                } else if (TextUtils.equals(mediaFocus, "vnd.android.cursor.item/artist")) {
                    type = SearchType.ARTIST;
                    genre = extras.getString("android.intent.extra.genre");
                    artist = extras.getString("android.intent.extra.artist");
                } else if (TextUtils.equals(mediaFocus, "vnd.android.cursor.item/album")) {
                    type = SearchType.ALBUM;
                    album = extras.getString("android.intent.extra.album");
                    genre = extras.getString("android.intent.extra.genre");
                    artist = extras.getString("android.intent.extra.artist");
                } else if (TextUtils.equals(mediaFocus, "vnd.android.cursor.item/playlist")) {
                    type = SearchType.PLAYLIST;
                    int playlistSdkVersion = Build.VERSION.SDK_INT;
                    playlist = extras.getString("android.intent.extra.playlist");
                    title = extras.getString("android.intent.extra.title");
                    album = extras.getString("android.intent.extra.album");
                    genre = extras.getString("android.intent.extra.genre");
                    artist = extras.getString("android.intent.extra.artist");
                } else if (TextUtils.equals(mediaFocus, "vnd.android.cursor.item/audio")) {
                    type = SearchType.SONG;
                    title = extras.getString("android.intent.extra.title");
                    album = extras.getString("android.intent.extra.album");
                    genre = extras.getString("android.intent.extra.genre");
                    artist = extras.getString("android.intent.extra.artist");
                } else {
                    type = SearchType.UNSTRUCTURED;
                }
            }
        }

        @Override
        public String toString() {
            // Also used as the analytics payload; the title field is printed under the label song.
            return "query=" + query + " genre=" + genre + " artist=" + artist + " album=" + album + " playlist=" +
                playlist + " song=" + title;
        }
    }

    public enum SearchType {
        ANY, // Play anything
        UNSTRUCTURED, // Free-form query without a media focus
        ALBUM, // Search for specific album (by the indicated artist)
        ARTIST, // Search for an artist (and name of genre if there is one)
        SONG, // Search for a specific song
        GENRE, // Search for a specific genre
        PLAYLIST // Search for a playlist
    }

    /**
     * Returns as soon as the task is scheduled and the event logged; results reach the service
     * later through onPostExecute.
     */
    public static void playFromSearch(final MusicService service, final String query, final Bundle extras) {
        // extract the query params
        SearchParams searchParams = new SearchParams(query, extras);

        // execute queries with the params at background thread
        new SearchQueryTask(service, searchParams).executeOnExecutor(ThreadPools.EXECUTOR);

        // add analytics
        Analytics.logEvent("play_search", (searchParams.type == null ? "null" : searchParams.type.toString()),
            searchParams.toString());
    }

    public static class SearchQueryTask extends BackgroundTask<Void, Void, List<Song>> {
        /**
         * A weak reference lets the service be collected while the task waits, and both task steps
         * then stop early.
         */
        public final WeakReference<MusicService> serviceRef;
        public final SearchParams params;
        /**
         * Set in runInBackground for ANY only, then read in onPostExecute to choose shuffled
         * playback.
         */
        public boolean shuffle = false;

        public SearchQueryTask(MusicService service, SearchParams searchParams) {
            super(9);
            serviceRef = new WeakReference<MusicService>(service);
            params = searchParams;
        }

        @Override
        public List<Song> runInBackground(Void... params) {
            // we cannot run query without a service
            MusicService service = serviceRef.get();
            if (service == null) {
                return Collections.emptyList();
            }

            List<Song> resultList = null;

            // first, try to query based on the specified search params
            switch (this.params.type) {
                case ANY:
                    shuffle = true;
                    resultList = MediaStoreQueries.getAllSongs(service, false);
                    break;

                case ARTIST:
                    resultList = queryArtist(service, this.params.artist);
                    break;

                case GENRE:
                    resultList = queryGenre(service, this.params.genre);
                    break;

                case ALBUM:
                    resultList = queryAlbum(service, this.params.artist, this.params.album);
                    break;

                case SONG:
                    resultList = querySong(service, this.params.title, this.params.artist, this.params.album);
                    break;

                case PLAYLIST:
                    resultList = queryPlaylist(service, this.params.playlist);
                    break;

                case UNSTRUCTURED:
                default:
                    break;
            }

            // if that fails, treat the query as unstructured
            if (resultList == null || resultList.isEmpty() || this.params.type == SearchType.UNSTRUCTURED) {
                resultList = queryArtist(service, this.params.query);
                if (resultList == null || resultList.isEmpty()) {
                    resultList = queryGenre(service, this.params.query);
                }
                if (resultList == null || resultList.isEmpty()) {
                    // Passing a null artist skips the combined and artist-only steps of
                    // queryAlbum, leaving only the album-only search.
                    resultList = queryAlbum(service, null, this.params.query);
                }
                if (resultList == null || resultList.isEmpty()) {
                    resultList = queryPlaylist(service, this.params.query);
                }
                if (resultList == null || resultList.isEmpty()) {
                    resultList = querySong(service, this.params.query, null, null);
                }
            }
            return resultList;
        }

        @Override
        public void onPostExecute(List<Song> result) {
            // make sure we have a valid service
            MusicService service = serviceRef.get();
            if (service == null) {
                return;
            }

            // An empty result, including one where every fallback matched nothing, shows the
            // no-result toast and hands nothing to the service.
            if (result == null || result.isEmpty()) {
                // if all fails, display a toast with a no result message
                Toast.makeText(service, StringRes.no_result, Toast.LENGTH_LONG).show();
            } else if (shuffle) {
                // The sequence is built from the ids in their original order before shuffling; the
                // queue then gets the shuffled list starting at index 0.
                service.setSequence(PlaybackQueueHelper.toIds(result));
                Collections.shuffle(result, new Random());
                service.setQueue(result, 0, true);
            } else {
                // Other types keep the order their query produced, such as title order for an
                // artist search.
                PlaybackQueueHelper.playFrom(service, result, null);
            }
        }

        /**
         * Case-insensitive substring match on the artist, ordered by title; doubling single quotes
         * keeps a name like O'Brien inside the SQL string literal. Returns null instead of an
         * empty list when nothing matches, so callers test for both.
         */
        public static List<Song> queryArtist(MusicService service, String artist) {
            List<Song> tracks = null;
            if (!TextUtils.isEmpty(artist)) {
                tracks = MediaStoreQueries.querySongs(
                    service,
                    "is_music!=0 AND duration>0 AND UPPER(artist) LIKE + UPPER('%" + artist.replace("'", "''") + "%')",
                    "title ASC");
                if (tracks != null && !tracks.isEmpty()) {
                    return tracks;
                }
            }
            return null;
        }

        /**
         * Tries three searches in turn and returns the first non-empty one. First comes an album
         * substring together with the artist, matched without wildcards so the whole name must
         * match ignoring case, ordered by title. Next comes the album substring alone, ordered by
         * track, and last the artist substring alone, ordered by title. For example, artist Adele
         * with album text that no Adele song has falls through to any album containing that text.
         * Returns null if all three find nothing.
         */
        public static List<Song> queryAlbum(MusicService service, String artist, String album) {
            List<Song> tracks = null;

            if (!TextUtils.isEmpty(artist) && !TextUtils.isEmpty(album)) {
                tracks = MediaStoreQueries.querySongs(
                    service,
                    "is_music!=0 AND duration>0 AND UPPER(album) LIKE + UPPER('%" + album.replace("'", "''")
                        + "%') AND UPPER(artist) " +
                        "LIKE " +
                        "+ UPPER('" + artist.replace("'", "''") + "')", "title ASC");
                if (tracks != null && !tracks.isEmpty()) {
                    return tracks;
                }
            }
            if (!TextUtils.isEmpty(album)) {
                tracks = MediaStoreQueries.querySongs(
                    service,
                    "is_music!=0 AND duration>0 AND UPPER(album) LIKE + UPPER('%" + album.replace("'", "''") + "%')",
                    "track ASC");
                if (tracks != null && !tracks.isEmpty()) {
                    return tracks;
                }
            }
            if (!TextUtils.isEmpty(artist)) {
                tracks = MediaStoreQueries.querySongs(
                    service,
                    "is_music!=0 AND duration>0 AND UPPER(artist) LIKE + UPPER('%" + artist.replace("'", "''") + "%')",
                    "title ASC");
                if (tracks != null && !tracks.isEmpty()) {
                    return tracks;
                }
            }
            return null;
        }

        public static List<Song> queryGenre(MusicService service, String genre) {

            if (TextUtils.isEmpty(genre)) {
                return null;
            }

            // search for the genre; the last matching row wins
            Genre genreObj = null;
            Cursor c = null;
            try {
                ContentResolver resolver = service.getContentResolver();
                String[] cols = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME,};
                c = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, cols, null, null, null);
                if (c != null) {
                    // Both id strings stay null when parseId returns a negative value, leaving
                    // only the case-insensitive name comparison able to match.
                    int genreId = GenreIds.parseId(genre);
                    String genrIdString = null;
                    String genreMMCIdString = null;
                    if (genreId >= 0) {
                        genrIdString = Integer.toString(genreId);
                        genreMMCIdString = "(" + genreId + ")";
                    }

                    while (c.moveToNext()) {
                        String name = c.getString(1);
                        if ((genre.equalsIgnoreCase(name))
                            || (genre.equals(genrIdString))
                            || (genre.equals(genreMMCIdString))) {
                            genreObj = new Genre();
                            // A new Genre per match drops the earlier ids, so the object ends up
                            // holding a single id.
                            genreObj.ids.add(c.getLong(0));
                        }
                    }
                    if (genreObj != null) {
                        return MediaStoreQueries.getGenreSongs(service, genreObj);
                    }
                }

            } catch (Exception e) {
                // Any failure, including one from getGenreSongs, is logged and ends in null; the
                // finally block closes the cursor either way.
                Logger2.logError(e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }

        /**
         * Matches the name in the service's own playlist table, ignoring case; unlike queryGenre,
         * the first matching row wins and the loop stops. Returns null on empty input, on no
         * match, or after any logged exception.
         */
        public static List<Song> queryPlaylist(MusicService service, String playlist) {

            if (TextUtils.isEmpty(playlist)) {
                return null;
            }

            Cursor c = null;
            try {
                String coulmns[] = new String[]{
                    "_id",
                    "playlist_id",
                    "name",};
                SQLiteDatabase helper = service.getDatabaseHelper().getReadableDatabase();
                c = helper.query("playlist", coulmns, null, null, null, null, null);
                if (c != null) {
                    Playlist playlistObj = null;
                    while (c.moveToNext()) {
                        String name = c.getString(2);
                        if (playlist.equalsIgnoreCase(name)) {
                            playlistObj = new Playlist();
                            // Columns are read by position in the order of coulmns: local id,
                            // playlist_id, then name.
                            playlistObj.localId = c.getLong(0);
                            playlistObj.mediaStoreId = c.getLong(1);
                            playlistObj.name = name;
                            break;
                        }
                    }
                    if (playlistObj != null) {
                        return PlaylistStore.getPlaylistTracks(service, playlistObj);
                    }
                }

            } catch (Exception e) {
                Logger2.logError(e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }

        /**
         * Collects every song the title search finds, with no result limit, then narrows them by
         * artist and album substrings compared in lower case under the default locale. Never
         * returns null; with no title the list starts empty and stays empty.
         */
        public static List<Song> querySong(MusicService service, String song, String artist, String album) {
            List<Song> songs = new ArrayList<Song>();

            if (!TextUtils.isEmpty(song)) {
                MediaStoreQueries.searchSongs(service, song, songs, Integer.MAX_VALUE);
            }

            if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(album)) {
                return songs;
            }

            if (artist != null) artist = artist.toLowerCase(Locale.getDefault());
            if (album != null) album = album.toLowerCase(Locale.getDefault());
            // The first pass keeps only songs that match every filter given.
            List<Song> firstpass = new ArrayList<Song>();
            for (Song item : songs) {
                if (!TextUtils.isEmpty(artist)) {
                    if (item.artist == null || !item.artist.toLowerCase(Locale.getDefault()).contains(artist)) {
                        continue;
                    }
                }
                if (!TextUtils.isEmpty(album)) {
                    if (item.album == null || !item.album.toLowerCase(Locale.getDefault()).contains(album)) {
                        continue;
                    }
                }
                firstpass.add(item);
            }
            // When none match both filters, artist matches alone are kept. For title Hello, artist
            // Adele and album 25, this returns Adele songs from other albums when none are on 25.
            // With no artist given, this pass keeps every song.
            if (firstpass.isEmpty()) {

                for (Song item : songs) {
                    if (!TextUtils.isEmpty(artist)) {
                        if (item.artist == null || !item.artist.toLowerCase(Locale.getDefault()).contains(artist)) {
                            continue;
                        }
                    }
                    firstpass.add(item);
                }
            }

            // Reached only when no song matches the artist, so album matches alone are tried.
            if (firstpass.isEmpty()) {
                for (Song item : songs) {
                    if (!TextUtils.isEmpty(album)) {
                        if (item.album == null || !item.album.toLowerCase(Locale.getDefault()).contains(album)) {
                            continue;
                        }
                    }
                    firstpass.add(item);
                }
            }
            // With no matches at any pass, the unfiltered title results are returned rather than
            // nothing.
            return firstpass.isEmpty() ? songs : firstpass;
        }
    }

}
