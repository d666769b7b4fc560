/*
 * Stand-in for the other music app whose data MusicMigrator copies on a first run: its content provider
 * (authority com.example.media.tunes.MusicContentProvider; tables play_history, exclude_folder, favorite,
 * artist_thumbnail, equalizer, playlist, playlist_audio, the columns MusicMigrator reads) backed by an in-memory
 * SQLite database the test fills, and the app's package com.example.tunes, which is installed only when a test calls
 * installPackage (MusicMigrator copies only when that package is there with versionCode > 76).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

public class OtherAppProvider extends ContentProvider {

    public static final String AUTHORITY = "com.example.media.tunes.MusicContentProvider";
    public static final String PACKAGE = "com.example.tunes";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private static final String[] SCHEMA = {
            "play_history(_id INTEGER PRIMARY KEY, audio_id INTEGER, played_times INTEGER, last_played INTEGER)",
            "exclude_folder(_id INTEGER PRIMARY KEY, data TEXT)",
            "favorite(_id INTEGER PRIMARY KEY, data TEXT)",
            "artist_thumbnail(_id INTEGER PRIMARY KEY, artist TEXT, artist_id INTEGER, data TEXT)",
            "equalizer(_id INTEGER PRIMARY KEY, name TEXT, data TEXT)",
            "playlist(_id INTEGER PRIMARY KEY, playlist_id INTEGER, name TEXT, data TEXT)",
            "playlist_audio(_id INTEGER PRIMARY KEY, data TEXT)" };
    private static final List<String> TABLES = Arrays.asList("play_history", "exclude_folder", "favorite",
            "artist_thumbnail", "equalizer", "playlist", "playlist_audio");

    private SQLiteDatabase db;

    /** Registers the provider with Robolectric's content resolver; fill it with {@link #add} or {@link #db}. */
    public static OtherAppProvider install() {
        return Robolectric.setupContentProvider(OtherAppProvider.class, AUTHORITY);
    }

    /** Installs the other app's package with the given versionCode (MusicMigrator needs more than 76). */
    public static void installPackage(final Context context, final int versionCode) {
        final PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        info.versionName = Integer.toString(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.name = PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Uri of one table, as MusicMigrator names it. */
    public static Uri uri(final String table) {
        return Uri.withAppendedPath(BASE_URI, table);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (final String table : SCHEMA) {
            db.execSQL("CREATE TABLE " + table);
        }
        return true;
    }

    /** The backing database, for a test to fill directly. */
    public SQLiteDatabase db() {
        return db;
    }

    /** Adds one row: alternating column names and values, e.g. add("favorite", "data", "/music/a.mp3"). */
    public long add(final String table, final Object... columnsAndValues) {
        final ContentValues v = new ContentValues();
        for (int i = 0; i + 1 < columnsAndValues.length; i += 2) {
            final Object value = columnsAndValues[i + 1];
            final String column = columnsAndValues[i].toString();
            if (value == null) {
                v.putNull(column);
            } else if (value instanceof Number) {
                v.put(column, ((Number) value).longValue());
            } else {
                v.put(column, value.toString());
            }
        }
        return db.insert(table(uri(table)), null, v);
    }

    private static String table(final Uri uri) {
        final List<String> segments = uri.getPathSegments();
        if (segments.size() != 1 || !TABLES.contains(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(final Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }
}
