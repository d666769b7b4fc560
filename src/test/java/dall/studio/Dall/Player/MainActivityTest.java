package dall.studio.Dall.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dall.studio.Dall.Player.music.MusicService;
import stubs.AudioFiles;
import stubs.MediaStoreProvider;

/**
 * The home screen from the start: tabs in the stored order, the songs tab listing the folder's
 * songs, the other tabs, the drawer, a changed tab configuration applied on resume, search and voice search.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        AudioFiles.wav(dir, "first", 3000, "First Light", "Anna North", "Morning", "Pop", 1);
        AudioFiles.m4a(dir, "second", 4000, "Second Wind", "Anna North", "Morning", "Pop", 2);
        AudioFiles.mp3(dir, "third", 5000, "Third Street", "Ben South", "City Lines", "Jazz", 1);
        MediaStoreProvider.install(app, dir);
        // The service the screens start and bind, as Android would create it.
        service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void texts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Taps the row or card that shows the text. */
    private static boolean tap(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.isClickable()) view = (View) view.getParent();
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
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
        String[] items = {null, "City Lines", "Ben South", "Jazz", "Music", "Newly added"};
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
        // "o": artists Anna North and Ben South, album Morning (not City Lines), then the song Second Wind.
        List<String> shown = texts(activity.searchResultView);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList(
                "Anna North", "Ben South", "Morning")) && !shown.contains("City Lines"));
        assertTrue(tap(activity.searchResultView, "Morning"));
        assertEquals(AlbumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tap(activity.searchResultView, "Ben South"));
        assertEquals(ArtistActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.searchResultView.scrollToPosition(activity.searchResultView.adapter.getItemCount() - 1);
        settle();
        assertTrue(tap(activity.searchResultView, "Second Wind"));
        settle();
        assertEquals("Second Wind", service.getQueue().get(service.getQueueIndex()).title);
    }

    @Test
    public void voiceSearchIntentPlaysTheSongNamed() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(SearchManager.QUERY, "Third Street")).setup();
        settle();
        assertEquals("Third Street", service.getQueue().get(service.getQueueIndex()).title);
    }
}
