package unnamed;

import android.database.sqlite.SQLiteOpenHelper;

/**
 * Provide access to a database helper instance.
 *
 */
public interface DatabaseHelperProvider {

    /**
     * Returns the helper that callers use to open the database.
     */
    SQLiteOpenHelper getDatabaseHelper();
}
