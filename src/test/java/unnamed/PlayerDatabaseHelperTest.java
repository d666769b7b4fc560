/*
 * Checks the player database schema. A fresh install through PlayerDatabaseHelper ends at version
 * 6 with the ten tables in ALL. A version-1 database holding only the play-history, album-image
 * and artist-image tables gains all the rest through onUpgrade(1, 6).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlayerDatabaseHelperTest {

    /**
     * Lists table names from sqlite_master, sorted by name. It skips SQLite's own tables and
     * Android's android_metadata, so the result can be compared straight with ALL.
     */
    private static List<String> tables(final SQLiteDatabase db) {
        final List<String> names = new ArrayList<>();
        // The bound pattern sqlite% excludes every name beginning with "sqlite", such as
        // sqlite_sequence.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE ? "
                + "AND name <> 'android_metadata' ORDER BY name", new String[] {"sqlite%"})) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /**
     * The names are kept in alphabetical order to match the query's ORDER BY, since assertEquals
     * on lists compares order too.
     */
    private static final List<String> ALL = Arrays.asList("album_image", "artist_image", "artist_thumbnail",
            "eq_preset", "exclude_folder", "favorites", "play_history", "playlist", "playlist_audio", "position");

    @Test
    public void freshInstallCreatesVersionSixSchema() {
        final SQLiteDatabase db = new PlayerDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(6, db.getVersion());
        assertEquals(ALL, tables(db));
    }

    @Test
    public void upgradeFromVersionOneAddsEveryLaterTable() {
        // SQLiteDatabase.create(null) opens an in-memory database without the helper's onCreate.
        // Only the three tables created below exist before the upgrade runs.
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        final PlayerDatabaseHelper helper = new PlayerDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.createPlayHistoryTable(db);
        helper.createAlbumImageTable(db);
        helper.createArtistImageTable(db);
        // The upgrade from 1 to 6 must add the remaining seven tables.
        helper.onUpgrade(db, 1, 6);
        assertEquals(ALL, tables(db));
    }
}
