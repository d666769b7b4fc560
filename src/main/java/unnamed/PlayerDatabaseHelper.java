/*
 * Creates and upgrades player.db, at version 6, through SQLiteOpenHelper. A new database runs
 * every create method in onCreate. An existing one walks onUpgrade step by step from its old
 * version, each step adding the next version's tables, so a version 1 database ends with all ten
 * tables. Every statement uses CREATE TABLE IF NOT EXISTS, so calling a create method when its
 * table is already there does nothing.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlayerDatabaseHelper extends SQLiteOpenHelper {

    public PlayerDatabaseHelper(final Context context) {
        // A null factory selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static final String DATABASE_NAME = "player.db";

    // version history
    // V1, with tables play_history, album_image and artist_image
    // V2, with new table exclude_folder
    // V3, with new table favorites
    // V4, with new table artist_thumbnail
    // V5, with new table playlist, playlist_audio and eq_preset
    // V6, with new table position
    private static final int DATABASE_VERSION = 6;

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // No table refers to another, so the creation order here carries no dependency.
        createPlayHistoryTable(db);
        createAlbumImageTable(db);
        createArtistImageTable(db);
        createExcludeFolderTable(db);
        createFavoritesTable(db);
        createArtistThumbnailTable(db);
        createPlaylistTable(db);
        createPlaylistAudioTable(db);
        createEqPresetTable(db);
        createPositionTable(db);
    }

    /**
     * Each step both creates tables and raises oldVersion, so the checks run on in sequence.
     * Example: from 3 it adds artist_thumbnail, then the three version 5 tables, then position.
     * newVersion is not read, and a new version needs a step here as well as a call in onCreate.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
        if (oldVersion == 1) {
            createExcludeFolderTable(db);
            oldVersion = 2;
        }
        if (oldVersion == 2) {
            createFavoritesTable(db);
            oldVersion = 3;
        }
        if (oldVersion == 3) {
            createArtistThumbnailTable(db);
            oldVersion = 4;
        }
        if (oldVersion == 4) {
            createPlaylistTable(db);
            createPlaylistAudioTable(db);
            createEqPresetTable(db);
            oldVersion = 5;
        }
        // The last step leaves oldVersion alone because no check follows it.
        if (oldVersion == 5) {
            createPositionTable(db);
        }
    }

    /**
     * Holds one row per audio_id with its play count and last play time, as the column names
     * describe. No uniqueness on audio_id is enforced.
     */
    public final void createPlayHistoryTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS play_history ("
                + "_id INTEGER PRIMARY KEY,"
                + "audio_id INTEGER,played_times INTEGER,last_played INTEGER)");
    }

    public final void createAlbumImageTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS album_image ("
                + "_id INTEGER PRIMARY KEY,"
                + "album TEXT,artist TEXT,data TEXT)");
    }

    public final void createArtistImageTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS artist_image ("
                + "_id INTEGER PRIMARY KEY,"
                + "artist TEXT,data TEXT)");
    }

    public final void createExcludeFolderTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS exclude_folder ("
                + "_id INTEGER PRIMARY KEY,data TEXT)");
    }

    public final void createFavoritesTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS favorites ("
                + "_id INTEGER PRIMARY KEY,data TEXT)");
    }

    public final void createArtistThumbnailTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS artist_thumbnail ("
                + "_id INTEGER PRIMARY KEY,"
                + "artist TEXT,"
                + "artist_id INTEGER,"
                + "data TEXT)");
    }

    public final void createPlaylistTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS playlist ("
                + "_id INTEGER PRIMARY KEY,"
                + "playlist_id INTEGER,"
                + "name TEXT,"
                + "data TEXT)");
    }

    public final void createPlaylistAudioTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS playlist_audio ("
                + "_id INTEGER PRIMARY KEY,"
                + "data TEXT)");
    }

    public final void createEqPresetTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS eq_preset ("
                + "_id INTEGER PRIMARY KEY,"
                + "name TEXT,"
                + "data TEXT)");
    }

    /**
     * Keyed by the data text instead of an _id, so there is one row per data value, and a second
     * plain insert of the same data violates the primary key.
     */
    public final void createPositionTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS position ("
                + "data TEXT PRIMARY KEY,"
                + "position INTEGER)");
    }
}
