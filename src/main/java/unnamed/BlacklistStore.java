package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Folders excluded from the library: table exclude_folder (data = folder path) in player.db.
 * MediaStoreQueries drops every song whose path lies under one of them.
 */
public class BlacklistStore {
    /** The stored folder paths, in insertion order; the list is the caller's to change. */
    public static List<String> getFolders(SQLiteOpenHelper helper) {
        List<String> folders = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query("exclude_folder", new String[]{"data"},
                null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                folders.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return folders;
    }

    /** Adds the folder unless it is stored already. */
    public static void addFolder(SQLiteOpenHelper helper, String path) {
        if (getFolders(helper).contains(path)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("data", path);
        helper.getWritableDatabase().insert("exclude_folder", null, values);
    }

    public static void removeFolder(SQLiteOpenHelper helper, String path) {
        helper.getWritableDatabase().delete("exclude_folder", "data=?", new String[]{path});
    }
}
