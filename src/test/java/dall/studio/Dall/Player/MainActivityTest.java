package dall.studio.Dall.Player;

import static dall.studio.Dall.Player.Library.find;
import static dall.studio.Dall.Player.Library.settle;
import static dall.studio.Dall.Player.Library.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.view.Gravity;

import java.util.Arrays;
import java.util.List;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dall.studio.Dall.Player.music.MusicService;

/**
 * The home screen from the start: tabs in the stored order, the songs tab listing the folder's
 * songs, the other tabs, the drawer, a changed tab configuration applied on resume, search and voice search.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        service = Library.install();
    }

    @Test
    public void songsTabListsTheFolderAndTheOtherTabsAndDrawerWork() throws Exception {
        // Android installs the manifest's providers before the app starts; Robolectric does not.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                "dall.studio.Dall.Player.lifecycle-process");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity activity = controller.get();
        assertFalse(BaseApplication.getInstance().isInBackground());

        assertEquals(6, activity.tabLayout.getTabCount());
        assertEquals("SONGS", activity.tabLayout.getTabAt(0).getText().toString().toUpperCase());
        List<String> page = texts(activity.viewPager.getChildAt(0));
        assertTrue(page.toString(), page.contains("First Light") && page.contains("Second Wind")
                && page.contains("Third Street"));

        // Each tab, tapped, shows its items (last the albums tab).
        String[] items = {null, "The City Lines", "Ben South", "Jazz", "Music", "Newly added"};
        for (int i = items.length - 1; i > 0; i--) {
            activity.tabLayout.getTabAt(i).select();
            settle();
            List<String> shown = texts(activity.pagerAdapter.getCurrentFragment().getView());
            assertTrue(items[i] + " in " + shown, shown.contains(items[i]));
        }

        // Without drawing there are no animation frames, so the drawer is opened without one.
        activity.drawerLayout.openDrawer(Gravity.LEFT, false);
        settle();
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        // The drawer marks the library item of the tab shown.
        assertTrue(activity.navigationView.getMenu().findItem(unnamed.ViewIds.album).isChecked());

        // With its last screen stopped the app is in the background (process lifecycle).
        controller.pause().stop();
        settle();
        assertTrue(BaseApplication.getInstance().isInBackground());
    }

    @Test
    public void hiddenTabsLeaveThePagerOnResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
                .putString("tabs", "0:1,4:0,1:0").commit();
        controller.pause().resume();
        settle();
        MainActivity activity = controller.get();
        // Albums first, songs and artists hidden, the other three after in default order.
        assertEquals(4, activity.tabLayout.getTabCount());
        assertEquals(4, activity.pagerAdapter.getCount());
        assertEquals("ALBUMS", activity.tabLayout.getTabAt(0).getText().toString().toUpperCase());
        assertEquals(null, activity.navigationView.getMenu().findItem(unnamed.ViewIds.song));
    }

    @Test
    public void searchShowsMatchesAndItsRowsAct() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        activity.toolbar.getMenu().findItem(unnamed.ViewIds.menu_search).expandActionView();
        activity.searchView.setQuery("o", true);
        settle();
        // "o": artists Anna North and Ben South, album Morning (not The City Lines), then the song Second Wind.
        List<String> shown = texts(activity.searchResultView);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(
                "Anna North", "Ben South", "Morning")) && !shown.contains("The City Lines"));
        assertTrue(find(activity.searchResultView, "Morning").performClick());
        assertEquals(AlbumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(find(activity.searchResultView, "Ben South").performClick());
        assertEquals(ArtistActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.searchResultView.scrollToPosition(activity.searchResultView.adapter.getItemCount() - 1);
        settle();
        assertTrue(find(activity.searchResultView, "Second Wind").performClick());
        settle();
        assertEquals("Second Wind", service.getQueue().get(service.getQueueIndex()).title);

        // A search closed before its results come: opened again, it shows none of them.
        activity.searchView.setQuery("North", true);
        activity.toolbar.getMenu().findItem(unnamed.ViewIds.menu_search).collapseActionView();
        settle();
        activity.toolbar.getMenu().findItem(unnamed.ViewIds.menu_search).expandActionView();
        settle();
        assertFalse(texts(activity.searchResultView).toString(), texts(activity.searchResultView).contains("Anna North"));
    }

    @Test
    public void voiceSearchIntentPlaysTheSongNamed() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(SearchManager.QUERY, "Third Street")).setup();
        settle();
        assertEquals("Third Street", service.getQueue().get(service.getQueueIndex()).title);
    }
}
