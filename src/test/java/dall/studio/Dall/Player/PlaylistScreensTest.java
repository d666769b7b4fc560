package dall.studio.Dall.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;
import stubs.AudioFiles;
import stubs.MediaScannerShadow;
import stubs.MediaStoreProvider;
import unnamed.FavoritesDb;
import unnamed.MediaStoreQueries;
import unnamed.OptionMenuPopup;
import unnamed.PlayerDatabaseHelper;
import unnamed.PlaylistStore;
import unnamed.SmartPlaylistDao;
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

    private Application app;
    private MusicService service;
    private String a;
    private String b;
    private String c;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        a = AudioFiles.wav(dir, "a", 3000, "Alpha", "Zed", "One", "Pop", 1).getPath();
        b = AudioFiles.wav(dir, "b", 3000, "Bravo", "Yan", "Two", "Pop", 1).getPath();
        c = AudioFiles.wav(dir, "c", 3000, "Charlie", "Xia", "Three", "Pop", 1).getPath();
        MediaStoreProvider.install(app, dir);
        service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private <T extends Activity> T open(final Class<T> type, final Activity from) throws Exception {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        final T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static View row(final View list, final String title) {
        if (list instanceof TextView && title.equals(((TextView) list).getText().toString())) return list;
        if (list instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
                final View found = row(((ViewGroup) list).getChildAt(i), title);
                if (found != null) return list instanceof RecyclerView ? ((ViewGroup) list).getChildAt(i) : found;
            }
        }
        return null;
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

    /** Opens the row's overflow popup and picks an item. */
    private static void menu(final View row, final int item) throws InterruptedException {
        row.findViewById(ViewIds.button).performClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        settle();
    }

    private static void pickInList(final int position) throws InterruptedException {
        final ListView list = ShadowDialog.getLatestDialog().findViewById(ViewIds.entry_list);
        list.performItemClick(null, position, 0);
        settle();
    }

    private static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void sortPopup(final int option) throws InterruptedException {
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

    private List<String> tracks(final Playlist playlist) {
        final List<String> paths = new ArrayList<>();
        for (final Song song : PlaylistStore.getPlaylistTracks(app, playlist)) paths.add(song.path);
        return paths;
    }

    private Playlist only() {
        final List<Playlist> playlists = PlaylistStore.queryPlaylists(app);
        assertEquals(1, playlists.size());
        return playlists.get(0);
    }

    @Test
    public void drawerOpensThePlaylistsHubWhoseSongPagesShuffle() throws Exception {
        FavoritesDb.addFavorite(new PlayerDatabaseHelper(app), b);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.navigationView.getMenu().performIdentifierAction(ViewIds.playlist, 0);
        settle();
        final PlaylistsActivity hub = open(PlaylistsActivity.class, main);
        assertEquals(5, hub.tabLayout.getTabCount());

        hub.viewPager.setCurrentItem(1, false);
        settle();
        assertEquals(Arrays.asList("Bravo"), titles((RecyclerView) hub.favoriteFragment.getView().findViewById(ViewIds.recycler_view)));
        hub.findViewById(ViewIds.fab).performClick();
        settle();
        assertEquals(b, service.getQueue().get(0).path);
    }

    @Test
    public void songMenuCreatesAndFillsAPlaylistWhichIsRenamedAndDeleted() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        final View songs = main.viewPager.getChildAt(0);
        menu(row(songs, "Alpha"), ViewIds.add2playlist);
        pickInList(0);
        final TextInputDialog name = (TextInputDialog) ShadowDialog.getLatestDialog();
        name.editText.setText("Road");
        confirm();
        assertEquals("Road", only().name);
        menu(row(songs, "Charlie"), ViewIds.add2playlist);
        pickInList(1);
        assertEquals(Arrays.asList(a, c), tracks(only()));

        main.navigationView.getMenu().performIdentifierAction(ViewIds.playlist, 0);
        settle();
        final PlaylistsActivity hub = open(PlaylistsActivity.class, main);
        final RecyclerView list = hub.playlistFragment.getView().findViewById(ViewIds.recycler_view);
        menu(row(list, "Road"), ViewIds.rename);
        ((TextInputDialog) ShadowDialog.getLatestDialog()).editText.setText("Trip");
        confirm();
        assertEquals(Arrays.asList("Trip"), titles(list));
        menu(row(list, "Trip"), ViewIds.delete);
        confirm();
        assertEquals(0, PlaylistStore.queryPlaylists(app).size());
        assertEquals(0, titles(list).size());
    }

    @Test
    public void playlistScreenDropsDuplicatesReordersRemovesAndSorts() throws Exception {
        final Playlist road = PlaylistStore.createPlaylist(app, "Road");
        PlaylistStore.addSongs(app, MediaStoreQueries.getSongsByPaths(app.getContentResolver(), new java.util.HashSet<>(Arrays.asList(a, b, c))), road);
        PlaylistStore.addSongs(app, MediaStoreQueries.getSongsByPaths(app.getContentResolver(), new java.util.HashSet<>(Arrays.asList(a))), road);
        final PlaylistsActivity hub = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
        settle();
        row(hub.playlistFragment.getView().findViewById(ViewIds.recycler_view), "Road").findViewById(ViewIds.ripple).performClick();
        final PlaylistActivity screen = open(PlaylistActivity.class, hub);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Alpha"), titles(screen.recyclerView));

        shadowOf(screen).clickMenuItem(ViewIds.menu_remove_duplicates);
        settle();
        assertEquals(Arrays.asList(a, b, c), tracks(only()));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(screen.recyclerView));

        // A drag of Alpha (row 1, after the header) onto Charlie's place, as ItemTouchHelper reports it.
        final SwipeDragCallback drag = new SwipeDragCallback(screen.adapter);
        final RecyclerView.ViewHolder first = screen.recyclerView.findViewHolderForAdapterPosition(1);
        drag.onMove(screen.recyclerView, first, screen.recyclerView.findViewHolderForAdapterPosition(2));
        drag.onMove(screen.recyclerView, screen.recyclerView.findViewHolderForAdapterPosition(2),
                screen.recyclerView.findViewHolderForAdapterPosition(3));
        drag.clearView(screen.recyclerView, first);
        settle();
        assertEquals(Arrays.asList(b, c, a), tracks(only()));

        menu(row(screen.recyclerView, "Charlie"), ViewIds.menu_remove_playlist);
        assertEquals(Arrays.asList(b, a), tracks(only()));
        assertEquals(Arrays.asList("Bravo", "Alpha"), titles(screen.recyclerView));

        shadowOf(screen).clickMenuItem(ViewIds.menu_sort);
        sortPopup(ViewIds.sort_alpha);
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(screen.recyclerView));
    }

    @Test
    public void smartPlaylistsListFavouritesByTheirSortAndHistory() throws Exception {
        final PlayerDatabaseHelper helper = new PlayerDatabaseHelper(app);
        FavoritesDb.addFavorite(helper, a);
        FavoritesDb.addFavorite(helper, c);
        final List<Song> all = MediaStoreQueries.getAllSongs(app, true);
        for (final Song song : all) {
            for (int i = 0; i < (song.path.equals(b) ? 3 : 1); i++) SmartPlaylistDao.incrementPlayCount(helper, song);
        }
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.viewPager.setCurrentItem(5, false);
        settle();
        final RecyclerView smart = main.smartPlaylistFragment.getView().findViewById(ViewIds.recycler_view);
        row(smart, main.getString(unnamed.StringRes.favorites)).findViewById(ViewIds.ripple).performClick();
        final SmartPlaylistActivity favourites = open(SmartPlaylistActivity.class, main);
        assertEquals(Arrays.asList("Alpha", "Charlie"), titles(favourites.recyclerView));
        shadowOf(favourites).clickMenuItem(ViewIds.menu_sort);
        sortPopup(ViewIds.sort_artist);
        assertEquals(Arrays.asList("Charlie", "Alpha"), titles(favourites.recyclerView));
        menu(row(favourites.recyclerView, "Charlie"), ViewIds.menu_remove_favorite);
        assertEquals(Arrays.asList("Alpha"), titles(favourites.recyclerView));
        assertEquals(1, FavoritesDb.loadFavorites(app, helper).size());

        row(smart, main.getString(unnamed.Strings.most_played)).findViewById(ViewIds.ripple).performClick();
        final SmartPlaylistActivity mostPlayed = open(SmartPlaylistActivity.class, main);
        assertEquals("Bravo", titles(mostPlayed.recyclerView).get(0));
        row(smart, main.getString(unnamed.Strings.newly_added)).findViewById(ViewIds.ripple).performClick();
        assertEquals(3, titles(open(SmartPlaylistActivity.class, main).recyclerView).size());
    }

    @Test
    public void backupRestoredOnAnEmptiedDatabaseGivesBackThePlaylists() throws Exception {
        // A MediaStore playlist, copied in by the sync menu.
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Hits");
        final Uri uri = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        final List<Song> all = MediaStoreQueries.getAllSongs(app, true);
        for (int i = 0; i < all.size(); i++) {
            final ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, all.get(all.size() - 1 - i).id);
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(uri)), member);
        }
        final PlaylistsActivity hub = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
        settle();
        shadowOf(hub).clickMenuItem(ViewIds.menu_sync);
        settle();
        final List<String> order = tracks(only());
        assertEquals(3, order.size());
        assertTrue(titles((RecyclerView) hub.playlistFragment.getView().findViewById(ViewIds.recycler_view)).contains("Hits"));

        shadowOf(hub).clickMenuItem(ViewIds.menu_backup);
        settle();
        pickInList(0);
        confirm();
        for (final Playlist playlist : PlaylistStore.queryPlaylists(app)) PlaylistStore.deletePlaylist(app, playlist);
        assertEquals(0, PlaylistStore.queryPlaylists(app).size());

        shadowOf(hub).clickMenuItem(ViewIds.menu_restore);
        settle();
        pickInList(0);
        confirm();
        assertEquals("Hits", only().name);
        assertEquals(order, tracks(only()));
    }
}
