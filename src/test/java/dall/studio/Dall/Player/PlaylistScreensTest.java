/*
 * Drives the playlist screens through their real UI under Robolectric, starting from MainActivity
 * or PlaylistsActivity. After each run it checks what the lists show and what PlaylistStore,
 * FavoritesDb and the music service hold. setUp maps every library song's title to its path, so
 * expectations can be written as titles and compared as stored paths. The private helpers read row
 * titles, click dialog rows and buttons and pick sort options, and each UI action is followed by
 * settle() before anything is read. A screen started from another is taken with next() from the
 * activity that launched it.
 */
package dall.studio.Dall.Player;

import static dall.studio.Dall.Player.Library.next;
import static dall.studio.Dall.Player.Library.row;
import static dall.studio.Dall.Player.Library.rowMenu;
import static dall.studio.Dall.Player.Library.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;
import stubs.MediaScannerShadow;
import unnamed.FavoritesDb;
import unnamed.MediaStoreQueries;
import unnamed.OptionMenuPopup;
import unnamed.PlaybackState;
import unnamed.PlayerDatabaseHelper;
import unnamed.PlaylistStore;
import unnamed.SmartPlaylistDao;
import unnamed.Strings;
import unnamed.SwipeDragCallback;
import unnamed.TextInputDialog;
import unnamed.ViewIds;

/**
 * The playlists screens driven from the start: the drawer's playlists hub, creating and filling playlists from the
 * song menu, the playlist screen, the smart playlists and the backup/restore menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class, qualifiers = "w411dp-h1600dp")
public class PlaylistScreensTest {

    /**
     * Titles of the three library songs the tests expect; expected orders and paths are all
     * written in terms of these three.
     */
    private static final String F = "First Light";
    private static final String S = "Second Wind";
    private static final String T = "Third Street";

    /**
     * The application from RuntimeEnvironment; the stores and queries below take it as their
     * context.
     */
    private Application app;
    /**
     * The music service returned by Library.install(), read for queue and playback state after
     * play actions.
     */
    private MusicService service;
    /**
     * Title-to-path map filled in setUp; since it is a HashMap, two songs with one title would
     * leave only the later path.
     */
    private final Map<String, String> path = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Library.install();
        // Runs before every test, so the map always matches the library that Library.install()
        // just set up.
        for (final Song song : MediaStoreQueries.getAllSongs(app, true)) path.put(song.title, song.path);
    }

    private static List<String> titles(final RecyclerView list) {
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView text = list.getChildAt(i).findViewById(ViewIds.text1);
            // Rows have an overflow button; the detail screens' header has none.
            if (text != null && list.getChildAt(i).findViewById(ViewIds.button) != null) out.add(text.getText().toString());
        }
        return out;
    }

    /**
     * Clicks a row of the latest dialog's entry_list with a null view and id 0, so the click
     * listener can use only the position.
     */
    private static void pickInList(final int position) throws InterruptedException {
        final ListView list = ShadowDialog.getLatestDialog().findViewById(ViewIds.entry_list);
        list.performItemClick(null, position, 0);
        settle();
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog or the cast
     * fails.
     */
    private static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Picks an option of the sort popup the toolbar's sort item opens. */
    private static void sort(final Activity activity, final int option) throws InterruptedException {
        shadowOf(activity).clickMenuItem(ViewIds.menu_sort);
        final ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(ViewIds.listView);
        for (int i = 0; i < list.getCount(); i++) {
            final Object item = list.getItemAtPosition(i);
            if (item instanceof OptionMenuPopup.MenuOption && ((OptionMenuPopup.MenuOption) item).value == option) {
                list.performItemClick(null, i, 0);
            }
        }
        settle();
    }

    /**
     * Returns paths in the order the store gives them, so comparing with paths(...) checks order
     * as well as membership.
     */
    private List<String> tracks(final Playlist playlist) {
        final List<String> paths = new ArrayList<>();
        for (final Song song : PlaylistStore.getPlaylistTracks(app, playlist)) paths.add(song.path);
        return paths;
    }

    /**
     * A title missing from the map adds null, which makes the later comparison fail instead of
     * throwing here.
     */
    private List<String> paths(final String... titles) {
        final List<String> paths = new ArrayList<>();
        for (final String title : titles) paths.add(path.get(title));
        return paths;
    }

    /**
     * Fails the test unless exactly one playlist is stored; the tests that use it expect only one.
     */
    private Playlist only() {
        final List<Playlist> playlists = PlaylistStore.queryPlaylists(app);
        assertEquals(1, playlists.size());
        return playlists.get(0);
    }

    /**
     * Clicks the row's ripple view, found through row(), rather than the row itself.
     */
    private static void open(final RecyclerView list, final String title) {
        row(list, title).findViewById(ViewIds.ripple).performClick();
    }

    @Test
    public void drawerOpensThePlaylistsHubWhoseSongPagesSortAndShuffle() throws Exception {
        FavoritesDb.addFavorite(new PlayerDatabaseHelper(app), path.get(S));
        FavoritesDb.addFavorite(new PlayerDatabaseHelper(app), path.get(T));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.navigationView.getMenu().performIdentifierAction(ViewIds.playlist, 0);
        settle();
        final PlaylistsActivity hub = next(main, PlaylistsActivity.class);
        // Five tabs in the hub; the newly added tab lists all three songs.
        assertEquals(5, hub.tabLayout.getTabCount());
        assertEquals(3, titles((RecyclerView) hub.newlyAddedFragment.getView().findViewById(ViewIds.recycler_view)).size());

        // Index 1 is the favourites page. The false argument switches pages without a smooth
        // scroll.
        hub.viewPager.setCurrentItem(1, false);
        settle();
        final RecyclerView favourites = hub.favoriteFragment.getView().findViewById(ViewIds.recycler_view);
        assertEquals(Arrays.asList(S, T), titles(favourites));
        // Sorting by album reverses the favourites from S, T to T, S.
        sort(hub, ViewIds.sort_album);
        assertEquals(Arrays.asList(T, S), titles(favourites));
        // The fab queues the current page's two favourites and starts playback.
        hub.findViewById(ViewIds.fab).performClick();
        settle();
        assertEquals(2, service.getQueue().size());
        assertTrue(PlaybackState.isActive(service.getState()));
    }

    @Test
    public void songMenuCreatesAndFillsAPlaylistWhichIsRenamedAndDeleted() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The pager's first page, used as the songs list for the row menus.
        final View songs = main.viewPager.getChildAt(0);
        rowMenu(songs, F, ViewIds.add2playlist);
        // Row 0 of the playlist picker leads to the name dialog; once Road exists, it is picked at
        // row 1 for the second song.
        pickInList(0);
        ((TextInputDialog) ShadowDialog.getLatestDialog()).editText.setText("Road");
        confirm();
        assertEquals("Road", only().name);
        rowMenu(songs, T, ViewIds.add2playlist);
        pickInList(1);
        // Both songs are in Road, in the order they were added: F, then T.
        assertEquals(paths(F, T), tracks(only()));

        main.navigationView.getMenu().performIdentifierAction(ViewIds.playlist, 0);
        settle();
        final PlaylistsActivity hub = next(main, PlaylistsActivity.class);
        final RecyclerView list = hub.playlistFragment.getView().findViewById(ViewIds.recycler_view);
        // Rename and delete go through the hub's playlist tab, so the list must refresh without
        // the screen being reopened.
        rowMenu(list, "Road", ViewIds.rename);
        ((TextInputDialog) ShadowDialog.getLatestDialog()).editText.setText("Trip");
        confirm();
        assertEquals(Arrays.asList("Trip"), titles(list));
        rowMenu(list, "Trip", ViewIds.delete);
        confirm();
        // Delete removes the playlist from the store as well as from the list.
        assertEquals(0, PlaylistStore.queryPlaylists(app).size());
        assertEquals(0, titles(list).size());
    }

    @Test
    public void playlistScreenDropsDuplicatesReordersRemovesAndSorts() throws Exception {
        final Playlist road = PlaylistStore.createPlaylist(app, "Road");
        // Road gets all three songs, then F again, giving four tracks with F twice.
        PlaylistStore.addSongs(app, MediaStoreQueries.getSongsByPaths(app.getContentResolver(), new HashSet<>(path.values())), road);
        PlaylistStore.addSongs(app, MediaStoreQueries.getSongsByPaths(app.getContentResolver(), new HashSet<>(paths(F))), road);
        final PlaylistsActivity hub = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
        settle();
        open((RecyclerView) hub.playlistFragment.getView().findViewById(ViewIds.recycler_view), "Road");
        final PlaylistActivity screen = next(hub, PlaylistActivity.class);
        // The screen shows the duplicate: F, S, T, F.
        assertEquals(Arrays.asList(F, S, T, F), titles(screen.recyclerView));

        // Removing duplicates keeps the first F and drops the later one, both in the store and on
        // screen.
        shadowOf(screen).clickMenuItem(ViewIds.menu_remove_duplicates);
        settle();
        assertEquals(paths(F, S, T), tracks(only()));
        assertEquals(Arrays.asList(F, S, T), titles(screen.recyclerView));

        // A drag of the first song (row 1, after the header) to the end, as ItemTouchHelper reports it.
        final SwipeDragCallback drag = new SwipeDragCallback(screen.adapter);
        // Each onMove passes one row, so moving from position 1 to 3 takes two steps. The second
        // step starts from position 2, where the first step left the song.
        final RecyclerView.ViewHolder first = screen.recyclerView.findViewHolderForAdapterPosition(1);
        drag.onMove(screen.recyclerView, first, screen.recyclerView.findViewHolderForAdapterPosition(2));
        drag.onMove(screen.recyclerView, screen.recyclerView.findViewHolderForAdapterPosition(2),
                screen.recyclerView.findViewHolderForAdapterPosition(3));
        // The stored order is checked only after clearView ends the drag. It is checked in the
        // app's store and in MediaStore, and both give S, T, F.
        drag.clearView(screen.recyclerView, first);
        settle();
        assertEquals(paths(S, T, F), tracks(only()));
        assertEquals(paths(S, T, F), PlaylistStore.getMediaStorePaths(app.getContentResolver(), only()));

        // The row menu removes T from the playlist only; the song stays in the library.
        rowMenu(screen.recyclerView, T, ViewIds.menu_remove_playlist);
        assertEquals(paths(S, F), tracks(only()));
        assertEquals(Arrays.asList(S, F), titles(screen.recyclerView));

        // An alphabetical sort of the remaining S, F shows F, S.
        sort(screen, ViewIds.sort_alpha);
        assertEquals(Arrays.asList(F, S), titles(screen.recyclerView));
    }

    @Test
    public void smartPlaylistsListFavouritesByTheirSortAndHistory() throws Exception {
        final PlayerDatabaseHelper helper = new PlayerDatabaseHelper(app);
        FavoritesDb.addFavorite(helper, path.get(F));
        FavoritesDb.addFavorite(helper, path.get(T));
        for (final Song song : MediaStoreQueries.getAllSongs(app, true)) {
            // Play counts are bumped three times for S and once for every other song, so S heads
            // the most played list.
            for (int i = 0; i < (song.title.equals(S) ? 3 : 1); i++) SmartPlaylistDao.incrementPlayCount(helper, song);
        }
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Pager index 5 is used as the smart playlists page, whose fragment is read next.
        main.viewPager.setCurrentItem(5, false);
        settle();
        final RecyclerView smart = main.smartPlaylistFragment.getView().findViewById(ViewIds.recycler_view);
        open(smart, main.getString(Strings.favorites));
        final SmartPlaylistActivity favourites = next(main, SmartPlaylistActivity.class);
        // Favourites are listed F, T before any sort is picked.
        assertEquals(Arrays.asList(F, T), titles(favourites.recyclerView));
        // The popup writes 1 for album and the direction under favoriteSortAsc; FavoritesDb reads the same keys.
        sort(favourites, ViewIds.sort_album);
        assertEquals(Arrays.asList(T, F), titles(favourites.recyclerView));
        // Picking descending keeps the album key and flips the direction, turning T, F back into
        // F, T.
        sort(favourites, ViewIds.sort_desc);
        assertEquals(Arrays.asList(F, T), titles(favourites.recyclerView));
        rowMenu(favourites.recyclerView, T, ViewIds.menu_remove_favorite);
        assertEquals(Arrays.asList(F), titles(favourites.recyclerView));
        // Removing T from the favourites list also removes it from FavoritesDb, leaving one
        // favourite.
        assertEquals(1, FavoritesDb.loadFavorites(app, helper).size());

        open(smart, main.getString(Strings.most_played));
        final SmartPlaylistActivity mostPlayed = next(main, SmartPlaylistActivity.class);
        // Only the first row is checked; the other two songs are tied at one play each.
        assertEquals(S, titles(mostPlayed.recyclerView).get(0));
        // Deleting the song's file is what takes it off the history lists.
        rowMenu(mostPlayed.recyclerView, S, ViewIds.delete);
        confirm();
        // Of the three songs, two remain once S's file is deleted.
        assertEquals(2, titles(mostPlayed.recyclerView).size());
        assertFalse(titles(mostPlayed.recyclerView).contains(S));
        // The recently played and newly added lists also drop the deleted song, so each shows two
        // rows.
        open(smart, main.getString(Strings.recent_played));
        assertEquals(2, titles(next(main, SmartPlaylistActivity.class).recyclerView).size());
        open(smart, main.getString(Strings.newly_added));
        assertEquals(2, titles(next(main, SmartPlaylistActivity.class).recyclerView).size());
    }

    @Test
    public void backupRestoredOnAnEmptiedDatabaseGivesBackThePlaylists() throws Exception {
        // A MediaStore playlist in reverse title order, copied in by the sync menu of the smart playlists tab.
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Hits");
        final Uri uri = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        final List<Song> all = MediaStoreQueries.getAllSongs(app, true);
        // Members are added in reverse library order with play order i. With three songs, play
        // orders 0, 1 and 2 hold all[2], all[1] and all[0].
        for (int i = 0; i < all.size(); i++) {
            final ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, all.get(all.size() - 1 - i).id);
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(uri)), member);
        }
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.viewPager.setCurrentItem(5, false);
        settle();
        // Sync copies the MediaStore playlist into PlaylistStore, which is expected to hold only
        // Hits with all three tracks.
        shadowOf(main).clickMenuItem(ViewIds.menu_sync);
        settle();
        // The order is taken from what sync wrote, and the restore is later compared with it.
        final List<String> order = tracks(only());
        assertEquals(3, order.size());
        final RecyclerView smart = main.smartPlaylistFragment.getView().findViewById(ViewIds.recycler_view);
        assertTrue(titles(smart).contains("Hits"));

        final PlaylistsActivity hub = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
        settle();
        // Backup starts from the hub's menu: the first entry of the list dialog is picked, then
        // confirmed.
        shadowOf(hub).clickMenuItem(ViewIds.menu_backup);
        settle();
        pickInList(0);
        confirm();
        // Deleting every playlist through PlaylistStore leaves the restore nothing to match
        // against except the backup.
        for (final Playlist playlist : PlaylistStore.queryPlaylists(app)) PlaylistStore.deletePlaylist(app, playlist);
        assertEquals(0, PlaylistStore.queryPlaylists(app).size());

        // Restore is started from MainActivity's menu, again choosing the first entry and
        // confirming.
        shadowOf(main).clickMenuItem(ViewIds.menu_restore);
        settle();
        pickInList(0);
        confirm();
        // The restored playlist keeps its name and the exact track order recorded after sync.
        assertEquals("Hits", only().name);
        assertEquals(order, tracks(only()));
        rowMenu(smart, "Hits", ViewIds.play);
        // Playing Hits from its row menu puts the queue at the playlist's first track.
        assertEquals(order.get(0), service.getQueue().get(service.getQueueIndex()).path);
        assertTrue(PlaybackState.isActive(service.getState()));
    }
}
