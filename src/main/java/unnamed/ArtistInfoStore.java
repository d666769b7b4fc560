package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

import dall.studio.Dall.Player.model.Artist;

/**
 * Custom artist images chosen in the artist editor: table artist_thumbnail (artist name,
 * artist_id, data = image file path) in player.db. Rows are keyed by id and name together.
 */
public class ArtistInfoStore {
    /** Image path per artist, keyed id + "$" + name. */
    public static Map<String, String> getAllArtistInfo(SQLiteOpenHelper helper) {
        Map<String, String> map = new HashMap<>();
        Cursor cursor = helper.getReadableDatabase().query("artist_thumbnail",
                new String[]{"artist_id", "artist", "data"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                map.put(cursor.getLong(0) + "$" + cursor.getString(1), cursor.getString(2));
            }
        } finally {
            cursor.close();
        }
        return map;
    }

    /** The artist's image path, or null. */
    public static String getArtistInfo(SQLiteOpenHelper helper, Artist artist) {
        Cursor cursor = helper.getReadableDatabase().query("artist_thumbnail", new String[]{"data"},
                "artist_id=? AND artist=?", new String[]{Long.toString(artist.id), String.valueOf(artist.name)},
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Stores artist.imagePath as the artist's image, replacing an older one. */
    public static void save(Context context, Artist artist) {
        DatabaseHelperProvider provider = DatabaseLocator.getProvider(context);
        SQLiteOpenHelper helper = provider == null ? new PlayerDatabaseHelper(context) : provider.getDatabaseHelper();
        try {
            delete(helper, artist);
            ContentValues values = new ContentValues();
            values.put("artist", artist.name);
            values.put("artist_id", artist.id);
            values.put("data", artist.imagePath);
            helper.getWritableDatabase().insert("artist_thumbnail", null, values);
        } finally {
            if (provider == null) {
                helper.close();
            }
        }
    }

    /** Drops the artist's image record; returns the number of rows removed. */
    public static int remove(Context context, Artist artist) {
        DatabaseHelperProvider provider = DatabaseLocator.getProvider(context);
        SQLiteOpenHelper helper = provider == null ? new PlayerDatabaseHelper(context) : provider.getDatabaseHelper();
        try {
            return delete(helper, artist);
        } finally {
            if (provider == null) {
                helper.close();
            }
        }
    }

    private static int delete(SQLiteOpenHelper helper, Artist artist) {
        return helper.getWritableDatabase().delete("artist_thumbnail", "artist_id=? AND artist=?",
                new String[]{Long.toString(artist.id), String.valueOf(artist.name)});
    }
}
