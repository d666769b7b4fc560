/*
 * Robolectric tests that drive MainActivity's library tabs, and the album, artist, genre and
 * folder screens they open, as a user would. Before each test, Library.install lays out three
 * songs and binds a MusicService: First Light and Second Wind by Anna North in Morning (Pop), and
 * Third Street by Ben South in The City Lines (Jazz) in the Ben sub-folder. Each test taps views
 * through the Library helpers. It then checks the service queue, adapter contents, preferences,
 * files on disk or started intents. Every action is followed by settle, because posted and
 * background work only completes there.
 */
package dall.studio.Dall.Player;

import static dall.studio.Dall.Player.Library.click;
import static dall.studio.Dall.Player.Library.next;
import static dall.studio.Dall.Player.Library.open;
import static dall.studio.Dall.Player.Library.row;
import static dall.studio.Dall.Player.Library.rowMenu;
import static dall.studio.Dall.Player.Library.settle;
import static dall.studio.Dall.Player.Library.tab;
import static dall.studio.Dall.Player.Library.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;
import stubs.MediaScannerShadow;
import unnamed.FavoritesDb;
import unnamed.SelectionActionMode;
import unnamed.ViewIds;

/** The library tabs of the home screen driven as a user would, on two albums, two artists and two genres. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class, qualifiers = "w411dp-h1500dp")
public class LibraryTabsTest {

    /**
     * The service bound by Library.install; queue assertions read it directly rather than through
     * the UI.
     */
    private MusicService service;
    private MainActivity activity;

    /**
     * Install runs before the activity is built, so the MediaStore provider and the service
     * binding are in place when MainActivity sets up.
     */
    @Before
    public void setUp() throws Exception {
        service = Library.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /**
     * Reduces songs to titles so whole lists compare as strings, such as "[First Light, Second
     * Wind]".
     */
    private List<String> titles(final List<Song> songs) {
        final List<String> out = new ArrayList<>();
        for (final Song song : songs) out.add(song.title);
        return out;
    }

    private View songs() {
        return activity.songFragment.getView();
    }

    /** Taps an item of the screen's options menu. */
    private static void menu(final MusicActivity screen, final int item) throws InterruptedException {
        // Fires the item as a tap would; the settle after it lets the dialog or screen it opens
        // appear before the next click.
        screen.toolbar.getMenu().performIdentifierAction(item, 0);
        settle();
    }

    @Test
    public void songsTabPlaysSortsAndRunsItsRowMenu() throws Exception {
        // Tapping a song queues all three songs, with the queue index on the tapped one.
        open(songs(), "Second Wind");
        assertEquals(3, service.getQueue().size());
        assertEquals("Second Wind", service.getQueue().get(service.getQueueIndex()).title);

        // "The" is ignored, so The City Lines sorts before Morning and Third Street comes first.
        menu(activity, ViewIds.menu_sort);
        click("Album");
        assertEquals("Third Street", titles(activity.songFragment.songAdapter.getItems()).get(0));
        menu(activity, ViewIds.menu_sort);
        // Ben South sorts after Anna North, putting Third Street last, at index 2.
        click("Artist");
        assertEquals("Third Street", titles(activity.songFragment.songAdapter.getItems()).get(2));
        menu(activity, ViewIds.menu_sort);
        // The descending duration order follows the 6000, 5000 and 4000 passed to AudioFiles for
        // First Light, Third Street and Second Wind.
        click("Duration");
        menu(activity, ViewIds.menu_sort);
        click("Descending");
        assertEquals("[First Light, Third Street, Second Wind]", titles(activity.songFragment.songAdapter.getItems()).toString());

        // play_next inserts right after the current index, not at the end.
        rowMenu(songs(), "First Light", ViewIds.play_next);
        assertEquals("First Light", service.getQueue().get(service.getQueueIndex() + 1).title);
        rowMenu(songs(), "Third Street", ViewIds.add2queue);
        assertEquals("Third Street", service.getQueue().get(service.getQueue().size() - 1).title);
        rowMenu(songs(), "Third Street", ViewIds.album);
        // next asserts that the started intent targets AlbumActivity, then builds that activity
        // from it.
        assertEquals("The City Lines", ((TextView) next(activity, AlbumActivity.class).findViewById(ViewIds.text1)).getText().toString());
        rowMenu(songs(), "Third Street", ViewIds.artist);
        next(activity, ArtistActivity.class);
        rowMenu(songs(), "Third Street", ViewIds.edit_tag);
        // Song tag editing is started for a result with request code 105; the album editor
        // asserted later uses 103.
        assertEquals(105, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        rowMenu(songs(), "Third Street", ViewIds.share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        rowMenu(songs(), "Third Street", ViewIds.add2playlist);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Deleting needs the confirm dialog's positive button; afterwards the file is gone and the
        // row leaves the adapter.
        rowMenu(songs(), "Third Street", ViewIds.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(Library.music(), "Ben/third.mp3").exists());
        assertEquals("[First Light, Second Wind]", titles(activity.songFragment.songAdapter.getItems()).toString());
        // Play on a single row replaces the queue with just that song.
        rowMenu(songs(), "First Light", ViewIds.play);
        assertEquals("[First Light]", queueTitles().toString());
    }

    /** Picks an entry of the options menu's submenu (the view menu). */
    private void subMenu(final int item, final int entry) throws InterruptedException {
        // The item is looked up before it is fired; firing it opens its submenu, and the entry is
        // then picked from that submenu.
        final MenuItem menuItem = activity.toolbar.getMenu().findItem(item);
        activity.toolbar.getMenu().performIdentifierAction(item, 0);
        menuItem.getSubMenu().performIdentifierAction(entry, 0);
        settle();
    }

    private List<String> queueTitles() {
        return titles(service.getQueue());
    }

    @Test
    public void songSelectionModeActsOnTheSelectedSongsAndShuffleAllPlaysEverySong() throws Exception {
        // A long press on a row starts selection mode, reached through the adapter's menu handler.
        row(songs(), "First Light").findViewById(ViewIds.ripple).performLongClick();
        settle();
        final SelectionActionMode selection = activity.songFragment.songAdapter.menuHandler.playbackController;
        assertTrue(selection.isActionModeActive());
        selection.actionMode.getMenu().performIdentifierAction(ViewIds.selection_all, 0);
        assertEquals(3, selection.getSongs().size());
        // Play replaces the queue with the three selected songs in list order.
        selection.actionMode.getMenu().performIdentifierAction(ViewIds.selection_play, 0);
        settle();
        assertEquals("[First Light, Second Wind, Third Street]", queueTitles().toString());
        // Add to queue appends all three again (3 to 6), and play next inserts them once more (6
        // to 9).
        selection.actionMode.getMenu().performIdentifierAction(ViewIds.selection_add_queue, 0);
        settle();
        assertEquals(6, service.getQueue().size());
        selection.actionMode.getMenu().performIdentifierAction(ViewIds.selection_play_next, 0);
        settle();
        assertEquals(9, service.getQueue().size());
        selection.actionMode.getMenu().performIdentifierAction(ViewIds.selection_add_playlist, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        selection.actionMode.getMenu().performIdentifierAction(ViewIds.selection_add_favorite, 0);
        settle();
        assertEquals(3, FavoritesDb.loadFavorites(activity, activity.getDatabaseHelper()).size());
        // In selection mode a tap toggles the row instead of playing it, so these two taps leave
        // only Third Street selected.
        open(songs(), "First Light"); // a tap in the mode deselects
        open(songs(), "Second Wind");
        assertEquals("[Third Street]", titles(selection.getSongs()).toString());
        selection.actionMode.getMenu().performIdentifierAction(ViewIds.selection_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Deleting the selection ends the mode.
        assertFalse(selection.isActionModeActive());
        assertEquals("[First Light, Second Wind]", titles(activity.songFragment.songAdapter.getItems()).toString());

        // Shuffle-all queues every remaining song (two after the delete) and turns shuffle on.
        activity.findViewById(ViewIds.fab).performClick();
        settle();
        assertTrue(service.isShuffleEnabled());
        assertEquals(2, service.getQueue().size());
    }

    @Test
    public void albumsTabSwitchesViewSortsAndOpensTheAlbumScreen() throws Exception {
        View page = tab(activity, 0);
        // "The" is ignored: The City Lines sorts under C
        assertTrue(texts(page).toString(), texts(page).indexOf("The City Lines") < texts(page).indexOf("Morning"));
        // The list view swaps the grid layout manager for a non-grid one.
        subMenu(ViewIds.menu_view, ViewIds.show_list);
        assertFalse(((RecyclerView) activity.albumFragment.getView().findViewById(ViewIds.recycler_view)).getLayoutManager() instanceof GridLayoutManager);
        menu(activity, ViewIds.menu_sort);
        click("Descending");
        page = activity.albumFragment.getView();
        assertTrue(texts(page).indexOf("Morning") < texts(page).indexOf("The City Lines"));
        menu(activity, ViewIds.menu_sort);
        // Descending stays in effect, so artist order puts Ben South's album before Anna North's.
        click("Artist");
        page = activity.albumFragment.getView();
        assertTrue(texts(page).indexOf("The City Lines") < texts(page).indexOf("Morning"));
        rowMenu(page, "The City Lines", ViewIds.play);
        assertEquals("[Third Street]", queueTitles().toString());
        // The same album can be queued twice; its song then appears twice.
        rowMenu(page, "The City Lines", ViewIds.add2queue);
        assertEquals("[Third Street, Third Street]", queueTitles().toString());
        rowMenu(page, "The City Lines", ViewIds.edit_tag);
        assertEquals(103, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        open(page, "Morning");
        final AlbumActivity album = next(activity, AlbumActivity.class);
        // The album screen's header shows the album and its artist.
        assertEquals("Morning", album.titleText.getText().toString());
        assertEquals("Anna North", album.subtitleText.getText().toString());
        assertTrue(texts(album.recyclerView).containsAll(Arrays.asList("First Light", "Second Wind")));
        menu(album, ViewIds.menu_sort);
        click("Duration");
        menu(album, ViewIds.menu_sort);
        click("Descending");
        // Descending duration puts First Light (6000) before Second Wind (4000).
        assertTrue(texts(album.recyclerView).indexOf("First Light") < texts(album.recyclerView).indexOf("Second Wind"));
        album.shuffleFab.performClick();
        settle();
        assertEquals(2, service.getQueue().size());
        assertTrue(service.isShuffleEnabled());
        // The artist item is checked only by the intent it starts; the activity is not built.
        menu(album, ViewIds.menu_artist);
        assertEquals(ArtistActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
        menu(album, ViewIds.menu_edit_tag);
        assertEquals(103, shadowOf(album).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void artistsTabShowOptionsAndTheArtistScreen() throws Exception {
        View page = tab(activity, 1);
        assertTrue(texts(page).containsAll(Arrays.asList("Anna North", "Ben South")));
        // List and Album artist are stored as artistShow 1 and showOptions "albumArtist".
        menu(activity, ViewIds.menu_show);
        click("List");
        menu(activity, ViewIds.menu_show);
        click("Album artist");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(1, prefs.getInt("artistShow", 0));
        assertEquals("albumArtist", prefs.getString("showOptions", null));
        page = activity.artistFragment.getView();
        assertFalse(((RecyclerView) activity.artistFragment.getView().findViewById(ViewIds.recycler_view)).getLayoutManager() instanceof GridLayoutManager);

        open(page, "Anna North");
        final ArtistActivity artist = next(activity, ArtistActivity.class);
        assertTrue(texts(artist.recyclerView).toString(),
                texts(artist.recyclerView).containsAll(Arrays.asList("Morning", "First Light", "Second Wind")));
        menu(artist, ViewIds.menu_sort);
        click("Duration");
        menu(artist, ViewIds.menu_sort);
        click("Descending");
        assertTrue(texts(artist.recyclerView).indexOf("First Light") < texts(artist.recyclerView).indexOf("Second Wind"));
    }

    @Test
    public void genresTabMenuAndTheGenreScreen() throws Exception {
        final View page = tab(activity, 3);
        assertTrue(texts(page).containsAll(Arrays.asList("Jazz", "Pop")));
        // Pop plays its two songs, Jazz appends one, and play next adds Third Street again, making
        // 4.
        rowMenu(page, "Pop", ViewIds.play);
        assertEquals("[First Light, Second Wind]", queueTitles().toString());
        rowMenu(page, "Jazz", ViewIds.add2queue);
        assertEquals("[First Light, Second Wind, Third Street]", queueTitles().toString());
        rowMenu(page, "Jazz", ViewIds.play_next);
        assertEquals(4, service.getQueue().size());
        rowMenu(page, "Jazz", ViewIds.add2playlist);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        open(page, "Pop");
        final GenreActivity genre = next(activity, GenreActivity.class);
        assertEquals("Pop", genre.titleText.getText().toString());
        assertTrue(texts(genre.recyclerView).toString(),
                texts(genre.recyclerView).containsAll(Arrays.asList("Morning", "First Light", "Second Wind")));
        menu(genre, ViewIds.menu_sort);
        click("Descending");
        // Descending title order puts Second Wind before First Light.
        assertTrue(texts(genre.recyclerView).indexOf("Second Wind") < texts(genre.recyclerView).indexOf("First Light"));

        // The genre row menu is used on the main tab page after the genre screen was opened;
        // deleting Jazz deletes its only file, and its row disappears.
        rowMenu(page, "Jazz", ViewIds.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(Library.music(), "Ben/third.mp3").exists());
        assertFalse(texts(activity.viewPager).contains("Jazz"));
    }

    @Test
    public void foldersTabFlatAndHierarchyAndTheFolderScreen() throws Exception {
        View page = tab(activity, 2);
        // The flat view lists both folders with songs directly in them, Music and its sub-folder
        // Ben.
        assertTrue(texts(page).toString(), texts(page).containsAll(Arrays.asList("Music", "Ben")));
        rowMenu(page, "Ben", ViewIds.play);
        assertEquals("[Third Street]", queueTitles().toString());
        // Music contributes only its two direct songs, not Ben's: 1 plus 2 gives 3, and play next
        // adds 2 more, giving 5.
        rowMenu(page, "Music", ViewIds.add2queue);
        assertEquals(3, service.getQueue().size());
        rowMenu(page, "Music", ViewIds.play_next);
        assertEquals(5, service.getQueue().size());
        rowMenu(page, "Music", ViewIds.add2playlist);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        open(page, "Music");
        final FolderActivity folder = next(activity, FolderActivity.class);
        assertTrue(texts(folder.recyclerView).containsAll(Arrays.asList("First Light", "Second Wind")));
        menu(folder, ViewIds.menu_sort);
        click("Descending");
        assertTrue(texts(folder.recyclerView).indexOf("Second Wind") < texts(folder.recyclerView).indexOf("First Light"));

        // In hierarchy view, opening a folder navigates inside the same fragment rather than
        // starting FolderActivity, listing "..", sub-folders and songs.
        subMenu(ViewIds.menu_view, ViewIds.show_hierarchy);
        page = activity.folderFragment.getView();
        open(page, "Music");
        assertTrue(texts(page).toString(), texts(page).containsAll(Arrays.asList("..", "Ben", "First Light", "Second Wind")));
        // The default_value entry stores the current folder's path as defaultFolder.
        click(activity.getString(unnamed.StringRes.default_value));
        assertEquals(Library.music().getPath(), PreferenceManager.getDefaultSharedPreferences(activity).getString("defaultFolder", null));
        // Excluding Ben hides it from this listing.
        rowMenu(page, "Ben", ViewIds.exclude);
        assertFalse(texts(page).contains("Ben"));
        // Back and ".." each return to the parent level, where Music shows but its songs do not.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertTrue(texts(page).toString(), texts(page).contains("Music") && !texts(page).contains("First Light"));
        open(page, "Music");
        open(page, "..");
        assertTrue(texts(page).toString(), texts(page).contains("Music") && !texts(page).contains("First Light"));
        // Deleting the Music folder removes first.wav and drops the folder row.
        rowMenu(page, "Music", ViewIds.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(Library.music(), "first.wav").exists());
        assertFalse(texts(page).contains("Music"));
    }

    /**
     * A short 400dp window gives the album list room to scroll under its header.
     */
    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void detailHeaderCollapsesWhileTheListScrolls() throws Exception {
        open(tab(activity, 0), "Morning");
        final AlbumActivity album = next(activity, AlbumActivity.class);
        // At the top of the list the toolbar title is fully transparent.
        assertEquals(0f, album.toolbarTitle.getAlpha(), 0f);
        // A small scroll moves the header and only partly fades the title in.
        album.recyclerView.scrollBy(0, 60);
        settle();
        assertTrue(album.headerView.getTranslationY() > 0);
        assertTrue(album.toolbarTitle.getAlpha() > 0f && album.toolbarTitle.getAlpha() < 1f);
        // A long scroll makes the title opaque and clears headerOpaque; scrolling back restores
        // both.
        album.recyclerView.scrollBy(0, 2000);
        settle();
        assertEquals(1f, album.toolbarTitle.getAlpha(), 0f);
        assertFalse(album.headerOpaque);
        album.recyclerView.scrollBy(0, -2000);
        settle();
        assertEquals(0f, album.toolbarTitle.getAlpha(), 0f);
        assertTrue(album.headerOpaque);
    }
}
