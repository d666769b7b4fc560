/*
 * Checks that folders added to the blacklist through BlacklistStore hide the songs beneath them,
 * as MediaStoreQueries reports it. Adding the same folder twice stores it once, and every stored
 * path ends in a slash. Matching is on whole folder names, so /music/a/ does not match /music/ab/.
 * Removing the folder given without its slash drops the stored entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Excluded folders hide the songs under them, matched on whole folder names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlacklistTest {

    @Test
    public void excludedFolderHidesOnlyItsOwnSongs() {
        Context context = RuntimeEnvironment.getApplication();
        // The helper is closed before the query, since getBlacklistPaths reads from the context
        // alone.
        PlayerDatabaseHelper helper = new PlayerDatabaseHelper(context);
        BlacklistStore.addFolder(helper, "/music/a");
        BlacklistStore.addFolder(helper, "/music/a");
        BlacklistStore.addFolder(helper, "/music/b/");
        helper.close();

        List<String> blacklist = MediaStoreQueries.getBlacklistPaths(context);
        assertEquals(Arrays.asList("/music/a/", "/music/b/"), blacklist);
        assertTrue(MediaStoreQueries.isInBlacklist(blacklist, "/music/a/x.mp3"));
        assertTrue(MediaStoreQueries.isInBlacklist(blacklist, "/music/b/c/y.mp3"));
        // /music/ab/ shares the prefix /music/a but not the whole folder name, so it stays
        // visible; the subfolder c under /music/b/ is hidden.
        assertFalse(MediaStoreQueries.isInBlacklist(blacklist, "/music/ab/x.mp3"));

        helper = new PlayerDatabaseHelper(context);
        BlacklistStore.removeFolder(helper, "/music/a");
        helper.close();
        blacklist = MediaStoreQueries.getBlacklistPaths(context);
        assertFalse(MediaStoreQueries.isInBlacklist(blacklist, "/music/a/x.mp3"));
    }
}
