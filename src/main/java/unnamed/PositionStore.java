package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dall.studio.Dall.Player.model.Song;

/**
 * Resume positions of long songs: table position (data = song path, position in ms) in player.db.
 * Songs opened by URI have no path and no stored position.
 */
public class PositionStore {
    /** The stored position of the song, or 0 when none is stored. */
    public static int get(SQLiteOpenHelper helper, Song song) {
        if (song.path == null) {
            return 0;
        }
        Cursor cursor = helper.getReadableDatabase().query("position", new String[]{"position"},
                "data=?", new String[]{song.path}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public static void put(SQLiteOpenHelper helper, Song song, int position) {
        if (song.path == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("data", song.path);
        values.put("position", position);
        helper.getWritableDatabase().insertWithOnConflict("position", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void clear(SQLiteOpenHelper helper, Song song) {
        if (song.path == null) {
            return;
        }
        helper.getWritableDatabase().delete("position", "data=?", new String[]{song.path});
    }
}
