/*
 * Stand-in for the device's MediaStore (the system content provider of authority "media") under Robolectric.
 * It is filled by scanning a folder of audio files, reading their tags with jaudiotagger as the system media scanner
 * reads them, and answers the audio URIs the app uses (content://media/{external,internal}/audio/...):
 * media[/id], albums[/id], artists[/id], genres[/id[/members]], playlists[/id[/members[/id]]] (members/N?move=true is
 * MediaStore.Audio.Playlists.Members.moveItem), albumart[/album id], with the caller's projection, selection and sort
 * order run as SQL over an in-memory SQLite database, and the "limit" query parameter; inserts, updates and deletes;
 * the "scan_file" call behind MediaScannerConnection.scanFile (the app's scan callbacks fire after the file is re-read)
 * and the ACTION_MEDIA_SCANNER_SCAN_FILE broadcast. Each scanned file's duration and tags are registered with
 * Robolectric's ShadowMediaPlayer and ShadowMediaMetadataRetriever so that playback and metadata reads run.
 * Install with MediaStoreProvider.install(context, folder).
 */
package stubs;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.reference.GenreTypes;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    /** Result key of the "scan_file" call (MediaStore.scanFile reads the scanned item's URI from it). */
    public static final String EXTRA_URI = "android.intent.extra.STREAM";

    private static final String[] AUDIO_EXTENSIONS = { "mp3", "wav", "m4a", "mp4", "aac", "flac", "ogg", "oga", "opus",
            "wma", "aif", "aiff", "amr", "3gp", "mka" };

    /** Columns of the audio table after _id, as MediaStore.Audio.Media names them. */
    private static final String[] AUDIO_COLUMNS = { "volume_name", "_data", "_display_name", "_size", "mime_type",
            "date_added", "date_modified", "title", "title_key", "artist", "artist_id", "artist_key", "album",
            "album_id", "album_key", "album_artist", "composer", "genre", "genre_id", "track", "year", "duration",
            "bookmark", "is_music", "is_podcast", "is_ringtone", "is_alarm", "is_notification", "is_audiobook",
            "is_recording", "is_pending", "is_trashed", "is_drm", "is_favorite", "bucket_id", "bucket_display_name",
            "relative_path", "owner_package_name" };

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5, ARTIST_ID = 6,
            GENRES = 7, GENRE_ID = 8, GENRE_MEMBERS = 9, PLAYLISTS = 10, PLAYLIST_ID = 11, PLAYLIST_MEMBERS = 12,
            PLAYLIST_MEMBER_ID = 13, ALBUMART = 14, ALBUMART_ID = 15, ARTIST_ALBUMS = 16, OTHER_MEDIA = 17;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#", ARTIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#", GENRE_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albumart", ALBUMART);
        MATCHER.addURI(AUTHORITY, "*/audio/albumart/#", ALBUMART_ID);
        MATCHER.addURI(AUTHORITY, "*/images/media", OTHER_MEDIA);
        MATCHER.addURI(AUTHORITY, "*/images/media/#", OTHER_MEDIA);
        MATCHER.addURI(AUTHORITY, "*/video/media", OTHER_MEDIA);
        MATCHER.addURI(AUTHORITY, "*/video/media/#", OTHER_MEDIA);
        MATCHER.addURI(AUTHORITY, "*/file", OTHER_MEDIA);
        MATCHER.addURI(AUTHORITY, "*/file/#", OTHER_MEDIA);
    }

    private SQLiteDatabase db;
    private final List<File> folders = new ArrayList<>();

    /**
     * Registers the stand-in for authority "media" with Robolectric's content resolver, scans the folder (null: an
     * empty library) into the external volume, and listens for ACTION_MEDIA_SCANNER_SCAN_FILE broadcasts.
     */
    public static MediaStoreProvider install(final Context context, final File folder) {
        final MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, AUTHORITY);
        if (folder != null) {
            provider.scanFolder(folder, "external");
        }
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                final Uri data = intent.getData();
                if (data != null && data.getPath() != null) {
                    provider.scanFile(new File(data.getPath()), "external");
                }
            }
        }, filter, Context.RECEIVER_EXPORTED);
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        final StringBuilder audio = new StringBuilder("CREATE TABLE audio(_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (final String c : AUDIO_COLUMNS) {
            audio.append(", ").append(c).append(' ').append(columnType(c));
        }
        db.execSQL(audio.append(')').toString());
        db.execSQL("CREATE TABLE ids(kind TEXT NOT NULL, key TEXT NOT NULL, id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "UNIQUE(kind, key))");
        db.execSQL("CREATE TABLE genres(_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT NOT NULL, "
                + "name TEXT NOT NULL, UNIQUE(volume_name, name))");
        db.execSQL("CREATE TABLE playlists(_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT NOT NULL, "
                + "name TEXT COLLATE NOCASE, _data TEXT, date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_map(_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER NOT NULL, "
                + "audio_id INTEGER NOT NULL, play_order INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE albumart(album_id INTEGER PRIMARY KEY, _data TEXT)");
        // Albums and artists are grouped from the music rows; an album's artist comes from its first row.
        db.execSQL("CREATE VIEW albums_v AS SELECT g.album_id AS _id, g.album_id AS album_id, f.album AS album, "
                + "f.album_key AS album_key, COALESCE(NULLIF(f.album_artist, ''), f.artist) AS artist, "
                + "f.artist_id AS artist_id, f.artist_key AS artist_key, g.numsongs AS numsongs, "
                + "g.numsongs AS numsongs_by_artist, g.minyear AS minyear, g.maxyear AS maxyear, "
                + "(SELECT _data FROM albumart WHERE albumart.album_id = g.album_id) AS album_art, "
                + "g.volume_name AS volume_name FROM (SELECT volume_name, album_id, MIN(_id) AS fid, "
                + "COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear FROM audio "
                + "WHERE is_music != 0 GROUP BY volume_name, album_id) g JOIN audio f ON f._id = g.fid");
        db.execSQL("CREATE VIEW artists_v AS SELECT artist_id AS _id, artist_id, artist, artist_key, "
                + "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks, volume_name "
                + "FROM audio WHERE is_music != 0 GROUP BY volume_name, artist_id");
        db.execSQL("CREATE VIEW genre_members_v AS SELECT *, _id AS audio_id FROM audio");
        final StringBuilder members = new StringBuilder("CREATE VIEW playlist_members_v AS SELECT m._id AS _id, "
                + "m.playlist_id AS playlist_id, m.audio_id AS audio_id, m.play_order AS play_order");
        for (final String c : AUDIO_COLUMNS) {
            members.append(", a.").append(c).append(" AS ").append(c);
        }
        db.execSQL(members.append(" FROM playlist_map m JOIN audio a ON a._id = m.audio_id").toString());
        return true;
    }

    private static String columnType(final String column) {
        switch (column) {
            case "title":
            case "artist":
            case "album":
            case "album_artist":
            case "composer":
            case "genre":
                return "TEXT COLLATE NOCASE";
            case "is_music":
                return "INTEGER NOT NULL DEFAULT 1";
            default:
                return column.startsWith("is_") ? "INTEGER NOT NULL DEFAULT 0"
                        : (column.startsWith("_d") || column.endsWith("name") || column.endsWith("key")
                                || column.equals("mime_type") || column.equals("relative_path") ? "TEXT" : "INTEGER");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Scanning

    /** Scans every audio file under the folder (recursively) into the volume; returns how many were found. */
    public int scanFolder(final File folder, final String volume) {
        final File dir = canonical(folder);
        if (!folders.contains(dir)) {
            folders.add(dir);
        }
        final List<File> files = new ArrayList<>();
        collect(dir, files);
        for (final File f : files) {
            scanFile(f, volume);
        }
        return files.size();
    }

    private static void collect(final File dir, final List<File> out) {
        final File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        Arrays.sort(list);
        for (final File f : list) {
            if (f.isDirectory()) {
                if (!new File(f, ".nomedia").exists()) {
                    collect(f, out);
                }
            } else if (isAudio(f)) {
                out.add(f);
            }
        }
    }

    private static boolean isAudio(final File f) {
        final String ext = extension(f.getName());
        for (final String e : AUDIO_EXTENSIONS) {
            if (e.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    private static String extension(final String name) {
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static File canonical(final File f) {
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            return f.getAbsoluteFile();
        }
    }

    /**
     * Reads one file as the media scanner does and inserts or refreshes its row (a missing file loses its row).
     * Returns the item's content URI, or null when the file is gone or not audio.
     */
    public synchronized Uri scanFile(final File file, final String volume) {
        final File f = canonical(file);
        final String path = f.getPath();
        final Long existing = idForPath(path);
        if (!f.isFile() || !isAudio(f)) {
            if (existing != null) {
                deleteAudio("_id = ?", new String[] { existing.toString() }, false);
            }
            return null;
        }
        final ContentValues v = new ContentValues();
        final String name = f.getName();
        final int dot = name.lastIndexOf('.');
        String title = dot > 0 ? name.substring(0, dot) : name;
        String artist = null, album = null, albumArtist = null, composer = null, genre = null;
        Integer track = null, year = null;
        long duration = 0;
        try {
            final AudioFile audio = AudioFileIO.read(f);
            duration = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
            final Tag tag = audio.getTag();
            if (tag != null) {
                title = first(tag, FieldKey.TITLE, title);
                artist = first(tag, FieldKey.ARTIST, null);
                album = first(tag, FieldKey.ALBUM, null);
                albumArtist = first(tag, FieldKey.ALBUM_ARTIST, null);
                composer = first(tag, FieldKey.COMPOSER, null);
                genre = genreName(first(tag, FieldKey.GENRE, null));
                year = leadingNumber(first(tag, FieldKey.YEAR, null));
                final Integer t = leadingNumber(first(tag, FieldKey.TRACK, null));
                final Integer disc = leadingNumber(first(tag, FieldKey.DISC_NO, null));
                if (t != null) {
                    // MediaStore keeps the disc number in the thousands of TRACK.
                    track = (disc != null && disc > 0 ? disc * 1000 : 0) + t;
                }
            }
        } catch (Throwable t) {
            // Unreadable audio is still listed, with duration 0, as the system scanner does.
        }
        final File parent = f.getParentFile();
        v.put("volume_name", volume);
        v.put("_data", path);
        v.put("_display_name", name);
        v.put("_size", f.length());
        v.put("mime_type", mimeType(name));
        v.put("date_modified", f.lastModified() / 1000);
        v.put("title", title);
        v.put("artist", artist != null ? artist : "<unknown>");
        v.put("album", album != null ? album : (parent != null ? parent.getName() : "<unknown>"));
        v.put("album_artist", albumArtist);
        v.put("composer", composer);
        v.put("genre", genre);
        v.put("track", track);
        v.put("year", year);
        v.put("duration", duration);
        // As the system scanner: files in the standard ringtone, alarm, notification and podcast folders are not
        // music.
        final String dirs = (parent != null ? parent.getPath() : "").toLowerCase(Locale.ROOT) + "/";
        final boolean ringtone = dirs.contains("/ringtones/");
        final boolean alarm = dirs.contains("/alarms/");
        final boolean notification = dirs.contains("/notifications/");
        final boolean podcast = dirs.contains("/podcasts/");
        v.put("is_ringtone", ringtone ? 1 : 0);
        v.put("is_alarm", alarm ? 1 : 0);
        v.put("is_notification", notification ? 1 : 0);
        v.put("is_podcast", podcast ? 1 : 0);
        v.put("is_music", ringtone || alarm || notification || podcast ? 0 : 1);
        v.put("bucket_id", parent != null ? parent.getPath().toLowerCase(Locale.ROOT).hashCode() : 0);
        v.put("bucket_display_name", parent != null ? parent.getName() : "");
        v.put("relative_path", relativePath(f));
        final long id;
        if (existing != null) {
            id = existing;
            db.update("audio", v, "_id = ?", new String[] { Long.toString(id) });
        } else {
            v.put("date_added", System.currentTimeMillis() / 1000);
            id = db.insert("audio", null, v);
        }
        refreshKeys(id);
        register(path, id, volume, duration, title, artist, album, albumArtist, genre, year, track);
        final Uri uri = ContentUris.withAppendedId(audioUri(volume), id);
        notifyChange(uri);
        return uri;
    }

    private static String first(final Tag tag, final FieldKey key, final String fallback) {
        try {
            final String value = tag.getFirst(key);
            return TextUtils.isEmpty(value) ? fallback : value.trim();
        } catch (Throwable t) {
            return fallback;
        }
    }

    /** "(17)" and "17" are ID3v1 genre numbers, shown by name as the system scanner shows them. */
    private static String genreName(final String genre) {
        if (genre == null) {
            return null;
        }
        final String s = genre.startsWith("(") && genre.indexOf(')') > 1 && genre.indexOf(')') == genre.length() - 1
                ? genre.substring(1, genre.length() - 1) : genre;
        if (s.matches("\\d{1,3}")) {
            final String name = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(s));
            return name != null ? name : genre;
        }
        return genre;
    }

    private static Integer leadingNumber(final String s) {
        if (s == null) {
            return null;
        }
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        if (i == 0) {
            return null;
        }
        try {
            return Integer.parseInt(s.substring(0, Math.min(i, 9)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String mimeType(final String name) {
        switch (extension(name)) {
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/x-wav";
            case "m4a":
            case "mp4":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "flac":
                return "audio/flac";
            case "ogg":
            case "oga":
            case "opus":
                return "audio/ogg";
            case "wma":
                return "audio/x-ms-wma";
            default:
                return "audio/*";
        }
    }

    private String relativePath(final File f) {
        final String path = f.getParent() + File.separator;
        for (final File root : folders) {
            final String r = root.getPath() + File.separator;
            if (path.startsWith(r)) {
                return root.getName() + File.separator + path.substring(r.length());
            }
        }
        return f.getParentFile() != null ? f.getParentFile().getName() + File.separator : "";
    }

    /**
     * Recomputes title_key, artist_id/_key, album_id/_key and genre_id from a row's current names. Artists are one
     * per name (case-insensitive); albums are one per name and album artist, or per name and folder when the album
     * artist is empty.
     */
    private void refreshKeys(final long id) {
        final String[] args = { Long.toString(id) };
        try (Cursor c = db.rawQuery("SELECT title, artist, album, album_artist, _data, genre, volume_name "
                + "FROM audio WHERE _id = ?", args)) {
            if (!c.moveToFirst()) {
                return;
            }
            final String title = c.getString(0);
            final String artist = c.isNull(1) ? "<unknown>" : c.getString(1);
            final String album = c.isNull(2) ? "<unknown>" : c.getString(2);
            final String albumArtist = c.getString(3);
            final String data = c.getString(4);
            final String genre = c.getString(5);
            final String volume = c.getString(6);
            final String artistKey = key(artist);
            final String albumKey = key(album);
            final String parent = data == null ? "" : new File(data).getParent();
            final String albumGroup = albumKey + "\u0001"
                    + (TextUtils.isEmpty(albumArtist) ? String.valueOf(parent) : key(albumArtist));
            final ContentValues v = new ContentValues();
            v.put("title_key", key(title));
            v.put("artist_key", artistKey);
            v.put("artist_id", idFor("artist", volume + "\u0001" + artistKey));
            v.put("album_key", albumKey);
            v.put("album_id", idFor("album", volume + "\u0001" + albumGroup));
            if (TextUtils.isEmpty(genre)) {
                v.putNull("genre_id");
            } else {
                v.put("genre_id", genreId(volume, genre));
            }
            db.update("audio", v, "_id = ?", args);
        }
    }

    private static String key(final String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private long idFor(final String kind, final String key) {
        final String[] args = { kind, key };
        try (Cursor c = db.rawQuery("SELECT id FROM ids WHERE kind = ? AND key = ?", args)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        final ContentValues v = new ContentValues();
        v.put("kind", kind);
        v.put("key", key);
        return db.insert("ids", null, v);
    }

    private long genreId(final String volume, final String name) {
        try (Cursor c = db.rawQuery("SELECT _id FROM genres WHERE volume_name = ? AND name = ?",
                new String[] { volume, name })) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        final ContentValues v = new ContentValues();
        v.put("volume_name", volume);
        v.put("name", name);
        return db.insert("genres", null, v);
    }

    private Long idForPath(final String path) {
        try (Cursor c = db.rawQuery("SELECT _id FROM audio WHERE _data = ?", new String[] { path })) {
            return c.moveToFirst() ? c.getLong(0) : null;
        }
    }

    /** Lets Robolectric's MediaPlayer and MediaMetadataRetriever shadows play and describe the file. */
    private void register(final String path, final long id, final String volume, final long duration,
            final String title, final String artist, final String album, final String albumArtist,
            final String genre, final Integer year, final Integer track) {
        final String[] sources = { path, Uri.fromFile(new File(path)).toString(), "file://" + path,
                ContentUris.withAppendedId(audioUri(volume), id).toString() };
        for (final String s : sources) {
            final DataSource ds = DataSource.toDataSource(s);
            ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo((int) duration, 0));
            meta(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(duration));
            meta(ds, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            meta(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            meta(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            meta(ds, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, albumArtist);
            meta(ds, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
            meta(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, year == null ? null : year.toString());
            meta(ds, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
                    track == null ? null : Integer.toString(track % 1000));
            meta(ds, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
    }

    private static void meta(final DataSource ds, final int key, final String value) {
        if (value != null) {
            ShadowMediaMetadataRetriever.addMetadata(ds, key, value);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ContentProvider

    private static Uri audioUri(final String volume) {
        return Uri.parse("content://media/" + volume + "/audio/media");
    }

    private static String volume(final Uri uri) {
        final String v = uri.getPathSegments().isEmpty() ? "external" : uri.getPathSegments().get(0);
        return "internal".equals(v) ? "internal" : "external";
    }

    private static String segment(final Uri uri, final int i) {
        return uri.getPathSegments().get(i);
    }

    private static int match(final Uri uri) {
        final int m = MATCHER.match(uri);
        if (m == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return m;
    }

    /** Table or view, and the conditions the URI itself sets, for one URI. */
    private static final class Target {
        final String table;
        final StringBuilder where = new StringBuilder();
        final List<String> args = new ArrayList<>();

        Target(final String table) {
            this.table = table;
        }

        Target and(final String condition, final String arg) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(condition);
            args.add(arg);
            return this;
        }

        /** The URI's conditions, then the caller's selection in brackets; the caller's arguments follow ours. */
        String where(final String selection) {
            if (TextUtils.isEmpty(selection)) {
                return where.length() == 0 ? null : where.toString();
            }
            return where.length() == 0 ? "(" + selection + ")" : where + " AND (" + selection + ")";
        }

        String[] args(final String[] selectionArgs) {
            final List<String> all = new ArrayList<>(args);
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            return all.isEmpty() ? null : all.toArray(new String[0]);
        }
    }

    private static Target target(final Uri uri, final int m) {
        final String vol = volume(uri);
        switch (m) {
            case AUDIO:
                return new Target("audio").and("volume_name = ?", vol);
            case AUDIO_ID:
                return new Target("audio").and("volume_name = ?", vol).and("_id = ?", segment(uri, 3));
            case ALBUMS:
                return new Target("albums_v").and("volume_name = ?", vol);
            case ALBUM_ID:
                return new Target("albums_v").and("volume_name = ?", vol).and("_id = ?", segment(uri, 3));
            case ARTISTS:
                return new Target("artists_v").and("volume_name = ?", vol);
            case ARTIST_ID:
                return new Target("artists_v").and("volume_name = ?", vol).and("_id = ?", segment(uri, 3));
            case ARTIST_ALBUMS:
                return new Target("albums_v").and("volume_name = ?", vol).and(
                        "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)", segment(uri, 3));
            case GENRES:
                return new Target("genres").and("volume_name = ?", vol);
            case GENRE_ID:
                return new Target("genres").and("volume_name = ?", vol).and("_id = ?", segment(uri, 3));
            case GENRE_MEMBERS:
                return new Target("genre_members_v").and("volume_name = ?", vol).and("genre_id = ?",
                        segment(uri, 3));
            case PLAYLISTS:
                return new Target("playlists").and("volume_name = ?", vol);
            case PLAYLIST_ID:
                return new Target("playlists").and("volume_name = ?", vol).and("_id = ?", segment(uri, 3));
            case PLAYLIST_MEMBERS:
                return new Target("playlist_members_v").and("playlist_id = ?", segment(uri, 3));
            case PLAYLIST_MEMBER_ID:
                return new Target("playlist_members_v").and("playlist_id = ?", segment(uri, 3)).and("_id = ?",
                        segment(uri, 5));
            case ALBUMART:
                return new Target("albumart");
            case ALBUMART_ID:
                return new Target("albumart").and("album_id = ?", segment(uri, 3));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final int m = match(uri);
        if (m == OTHER_MEDIA) {
            // Only audio is scanned here; images, video and files are empty.
            return new MatrixCursor(projection != null ? projection : new String[] { "_id", "_data" });
        }
        final Target t = target(uri, m);
        final StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null || projection.length == 0 ? "*" : TextUtils.join(", ", projection));
        sql.append(" FROM ").append(t.table);
        final String where = t.where(selection);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        final List<String> args = new ArrayList<>();
        final String[] a = t.args(selectionArgs);
        if (a != null) {
            args.addAll(Arrays.asList(a));
        }
        final String limit = uri.getQueryParameter("limit");
        if (limit != null) {
            final String l = limit.trim();
            if (l.matches("\\d+")) {
                sql.append(" LIMIT ?");
                args.add(l);
            } else if (l.matches("\\d+\\s*,\\s*\\d+")) {
                final String[] p = l.split("\\s*,\\s*");
                sql.append(" LIMIT ? OFFSET ?");
                args.add(p[1]);
                args.add(p[0]);
            }
        }
        final Cursor c = db.rawQuery(sql.toString(), args.isEmpty() ? null : args.toArray(new String[0]));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(final Uri uri) {
        switch (match(uri)) {
            case AUDIO_ID:
                try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
                    return c.moveToFirst() ? c.getString(0) : null;
                }
            case AUDIO:
                return "vnd.android.cursor.dir/audio";
            case ALBUMS:
                return "vnd.android.cursor.dir/albums";
            case ALBUM_ID:
                return "vnd.android.cursor.item/album";
            case ARTISTS:
                return "vnd.android.cursor.dir/artists";
            case ARTIST_ID:
                return "vnd.android.cursor.item/artist";
            case GENRES:
                return "vnd.android.cursor.dir/genre";
            case GENRE_ID:
                return "vnd.android.cursor.item/genre";
            case PLAYLISTS:
                return "vnd.android.cursor.dir/playlist";
            case PLAYLIST_ID:
                return "vnd.android.cursor.item/playlist";
            default:
                return null;
        }
    }

    @Override
    public synchronized Uri insert(final Uri uri, final ContentValues values) {
        final int m = match(uri);
        final String vol = volume(uri);
        final ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        final Uri result;
        switch (m) {
            case AUDIO: {
                final String data = v.getAsString("_data");
                if (data == null) {
                    throw new IllegalArgumentException("_data is required: " + uri);
                }
                v.remove("_data");
                final Uri item = scanFile(new File(data), vol);
                if (item == null) {
                    return null;
                }
                if (v.size() > 0) {
                    update(item, v, null, null);
                }
                return item;
            }
            case PLAYLISTS: {
                v.put("volume_name", vol);
                final long now = System.currentTimeMillis() / 1000;
                if (!v.containsKey("date_added")) {
                    v.put("date_added", now);
                }
                if (!v.containsKey("date_modified")) {
                    v.put("date_modified", now);
                }
                final long id = db.insert("playlists", null, v);
                result = id < 0 ? null : ContentUris.withAppendedId(uri, id);
                break;
            }
            case PLAYLIST_MEMBERS: {
                final String playlist = segment(uri, 3);
                v.put("playlist_id", Long.parseLong(playlist));
                if (!v.containsKey("play_order")) {
                    try (Cursor c = db.rawQuery("SELECT COALESCE(MAX(play_order) + 1, 0) FROM playlist_map "
                            + "WHERE playlist_id = ?", new String[] { playlist })) {
                        c.moveToFirst();
                        v.put("play_order", c.getLong(0));
                    }
                }
                final long id = db.insert("playlist_map", null, v);
                result = id < 0 ? null : ContentUris.withAppendedId(uri, id);
                break;
            }
            case ALBUMART: {
                final Long albumId = v.getAsLong("album_id");
                if (albumId == null) {
                    throw new IllegalArgumentException("album_id is required: " + uri);
                }
                db.insertWithOnConflict("albumart", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, albumId);
                break;
            }
            case GENRES: {
                final String name = v.getAsString("name");
                if (name == null) {
                    throw new IllegalArgumentException("name is required: " + uri);
                }
                result = ContentUris.withAppendedId(uri, genreId(vol, name));
                break;
            }
            case GENRE_MEMBERS: {
                final Long audioId = v.getAsLong("audio_id");
                if (audioId == null) {
                    throw new IllegalArgumentException("audio_id is required: " + uri);
                }
                final String genreId = segment(uri, 3);
                String name = null;
                try (Cursor c = db.rawQuery("SELECT name FROM genres WHERE _id = ?", new String[] { genreId })) {
                    if (c.moveToFirst()) {
                        name = c.getString(0);
                    }
                }
                if (name == null) {
                    return null;
                }
                final ContentValues g = new ContentValues();
                g.put("genre", name);
                g.put("genre_id", Long.parseLong(genreId));
                db.update("audio", g, "_id = ?", new String[] { audioId.toString() });
                result = ContentUris.withAppendedId(uri, audioId);
                break;
            }
            default:
                throw new UnsupportedOperationException("insert not supported on " + uri);
        }
        notifyChange(uri);
        return result;
    }

    @Override
    public synchronized int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        final int m = match(uri);
        if (values == null || values.size() == 0) {
            return 0;
        }
        final int count;
        switch (m) {
            case AUDIO:
            case AUDIO_ID: {
                final Target t = target(uri, m);
                final List<Long> ids = ids("audio", "_id", t.where(selection), t.args(selectionArgs));
                final ContentValues v = new ContentValues(values);
                v.remove("_id");
                v.remove("volume_name");
                int n = 0;
                for (final Long id : ids) {
                    n += db.update("audio", v, "_id = ?", new String[] { id.toString() });
                    refreshKeys(id);
                }
                count = n;
                break;
            }
            case PLAYLISTS:
            case PLAYLIST_ID: {
                final Target t = target(uri, m);
                final ContentValues v = new ContentValues(values);
                v.remove("_id");
                if (!v.containsKey("date_modified")) {
                    v.put("date_modified", System.currentTimeMillis() / 1000);
                }
                count = db.update("playlists", v, t.where(selection), t.args(selectionArgs));
                break;
            }
            case PLAYLIST_MEMBER_ID:
                if ("true".equals(uri.getQueryParameter("move"))) {
                    final Integer to = values.getAsInteger("play_order");
                    count = to == null ? 0 : moveItem(segment(uri, 3), Integer.parseInt(segment(uri, 5)), to);
                    break;
                }
                // fall through: a plain member update
            case PLAYLIST_MEMBERS: {
                final Target t = mapTarget(uri, m);
                count = db.update("playlist_map", values, t.where(selection), t.args(selectionArgs));
                break;
            }
            case GENRES:
            case GENRE_ID: {
                final Target t = target(uri, m);
                final String name = values.getAsString("name");
                final List<Long> ids = ids("genres", "_id", t.where(selection), t.args(selectionArgs));
                int n = 0;
                for (final Long id : ids) {
                    final ContentValues v = new ContentValues();
                    v.put("name", name);
                    n += db.update("genres", v, "_id = ?", new String[] { id.toString() });
                    final ContentValues a = new ContentValues();
                    a.put("genre", name);
                    db.update("audio", a, "genre_id = ?", new String[] { id.toString() });
                }
                count = n;
                break;
            }
            case ALBUMART:
            case ALBUMART_ID: {
                final Target t = target(uri, m);
                count = db.update("albumart", values, t.where(selection), t.args(selectionArgs));
                break;
            }
            default:
                throw new UnsupportedOperationException("update not supported on " + uri);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** The playlist_map rows a members URI names (its _id is the member row, as in MediaStore). */
    private static Target mapTarget(final Uri uri, final int m) {
        final Target t = new Target("playlist_map").and("playlist_id = ?", segment(uri, 3));
        if (m == PLAYLIST_MEMBER_ID) {
            t.and("_id = ?", segment(uri, 5));
        }
        return t;
    }

    /**
     * MediaStore.Audio.Playlists.Members.moveItem: the member at position {@code from} (0-based, in play order)
     * moves to position {@code to}; the members between shift by one.
     */
    private int moveItem(final String playlist, final int from, final int to) {
        final List<Long> ids = ids("playlist_map", "_id", "playlist_id = ?", new String[] { playlist },
                "play_order ASC, _id ASC");
        if (from < 0 || to < 0 || from >= ids.size() || to >= ids.size()) {
            return 0;
        }
        final List<Long> orders = ids("playlist_map", "play_order", "playlist_id = ?", new String[] { playlist },
                "play_order ASC, _id ASC");
        final Long moved = ids.remove(from);
        ids.add(to, moved);
        db.beginTransaction();
        try {
            final int lo = Math.min(from, to), hi = Math.max(from, to);
            for (int i = lo; i <= hi; i++) {
                final ContentValues v = new ContentValues();
                v.put("play_order", orders.get(i));
                db.update("playlist_map", v, "_id = ?", new String[] { ids.get(i).toString() });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return Math.abs(to - from) + 1;
    }

    @Override
    public synchronized int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final int m = match(uri);
        final int count;
        switch (m) {
            case AUDIO:
            case AUDIO_ID: {
                final Target t = target(uri, m);
                count = deleteAudio(t.where(selection), t.args(selectionArgs), true);
                break;
            }
            case PLAYLISTS:
            case PLAYLIST_ID: {
                final Target t = target(uri, m);
                final List<Long> ids = ids("playlists", "_id", t.where(selection), t.args(selectionArgs));
                for (final Long id : ids) {
                    db.delete("playlist_map", "playlist_id = ?", new String[] { id.toString() });
                    db.delete("playlists", "_id = ?", new String[] { id.toString() });
                }
                count = ids.size();
                break;
            }
            case PLAYLIST_MEMBERS:
            case PLAYLIST_MEMBER_ID: {
                final Target t = mapTarget(uri, m);
                count = db.delete("playlist_map", t.where(selection), t.args(selectionArgs));
                break;
            }
            case GENRES:
            case GENRE_ID: {
                final Target t = target(uri, m);
                final List<Long> ids = ids("genres", "_id", t.where(selection), t.args(selectionArgs));
                for (final Long id : ids) {
                    final ContentValues a = new ContentValues();
                    a.putNull("genre");
                    a.putNull("genre_id");
                    db.update("audio", a, "genre_id = ?", new String[] { id.toString() });
                    db.delete("genres", "_id = ?", new String[] { id.toString() });
                }
                count = ids.size();
                break;
            }
            case GENRE_MEMBERS: {
                final Target t = target(uri, m);
                final List<Long> ids = ids("genre_members_v", "_id", t.where(selection), t.args(selectionArgs));
                for (final Long id : ids) {
                    final ContentValues a = new ContentValues();
                    a.putNull("genre");
                    a.putNull("genre_id");
                    db.update("audio", a, "_id = ?", new String[] { id.toString() });
                }
                count = ids.size();
                break;
            }
            case ALBUMART:
            case ALBUMART_ID: {
                final Target t = target(uri, m);
                count = db.delete("albumart", t.where(selection), t.args(selectionArgs));
                break;
            }
            default:
                throw new UnsupportedOperationException("delete not supported on " + uri);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Deletes audio rows, their playlist memberships and (as MediaStore does for a deleted audio item) the files
     * themselves when {@code deleteFiles}.
     */
    private int deleteAudio(final String where, final String[] args, final boolean deleteFiles) {
        final List<Long> ids = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
        try (Cursor c = db.query("audio", new String[] { "_id", "_data" }, where, args, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                paths.add(c.getString(1));
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            final String[] id = { ids.get(i).toString() };
            db.delete("playlist_map", "audio_id = ?", id);
            db.delete("audio", "_id = ?", id);
            if (deleteFiles && paths.get(i) != null) {
                new File(paths.get(i)).delete();
            }
        }
        return ids.size();
    }

    private List<Long> ids(final String table, final String column, final String where, final String[] args) {
        return ids(table, column, where, args, null);
    }

    private List<Long> ids(final String table, final String column, final String where, final String[] args,
            final String order) {
        final List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query(table, new String[] { column }, where, args, null, null, order)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        if ("scan_file".equals(method) && arg != null) {
            final Bundle out = new Bundle();
            out.putParcelable(EXTRA_URI, scanFile(new File(arg), "external"));
            return out;
        }
        if ("scan_volume".equals(method)) {
            rescan("internal".equals(arg) ? "internal" : "external");
            return new Bundle();
        }
        return super.call(method, arg, extras);
    }

    /** Re-reads every scanned folder: new files are added, changed ones refreshed, missing ones dropped. */
    public synchronized void rescan(final String volume) {
        for (final Long id : ids("audio", "_id", "volume_name = ?", new String[] { volume })) {
            String path = null;
            try (Cursor c = db.rawQuery("SELECT _data FROM audio WHERE _id = ?", new String[] { id.toString() })) {
                if (c.moveToFirst()) {
                    path = c.getString(0);
                }
            }
            if (path != null && !new File(path).isFile()) {
                deleteAudio("_id = ?", new String[] { id.toString() }, false);
            }
        }
        for (final File folder : new ArrayList<>(folders)) {
            scanFolder(folder, volume);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        final int m = match(uri);
        String path = null;
        if (m == AUDIO_ID || m == ALBUMART_ID) {
            try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
                if (c.moveToFirst()) {
                    path = c.getString(0);
                }
            }
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private void notifyChange(final Uri uri) {
        final Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }
}
