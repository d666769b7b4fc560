package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The exclude-folder rule every library query applies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaStoreQueriesTest {

    @Test
    public void excludedFoldersMatchWholeFolderNamesOnly() {
        Context context = RuntimeEnvironment.getApplication();
        PlayerDatabaseHelper helper = new PlayerDatabaseHelper(context);
        BlacklistStore.addFolder(helper, "/music/a");
        helper.close();

        List<String> blacklist = MediaStoreQueries.getBlacklistPaths(context);
        assertEquals(Collections.singletonList("/music/a/"), blacklist);
        assertTrue(MediaStoreQueries.isInBlacklist(blacklist, "/music/a/x.mp3"));
        assertFalse(MediaStoreQueries.isInBlacklist(blacklist, "/music/ab/x.mp3"));
        // Rows without a path are always left out; with nothing excluded the rest pass.
        assertTrue(MediaStoreQueries.isInBlacklist(blacklist, null));
        assertFalse(MediaStoreQueries.isInBlacklist(Collections.<String>emptyList(), "/music/a/x.mp3"));
    }
}
