/*
 * Checks the library's title comparators. Album titles are ordered with and without leading
 * articles, following the static AppUtils.articleRemovalEnabled flag. Song titles are put in
 * natural number order through AppUtils.sortSafely.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Library sort orders: leading articles ignored when the ignoreArticles setting is on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComparatorsTest {

    /**
     * articleRemovalEnabled is static and shared by every test in the process, so it is reset to
     * true after each test even if an assertion failed.
     */
    @After
    public void restoreDefault() {
        AppUtils.articleRemovalEnabled = true;
    }

    /**
     * Builds albums carrying only a title, sorts them with the album title comparator and returns
     * the titles in their new order.
     */
    private static List<String> albumOrder(String... titles) {
        List<Album> albums = new ArrayList<>();
        for (String title : titles) {
            Album album = new Album();
            album.title = title;
            albums.add(album);
        }
        Comparator<Album> comparator = Comparators.getAlbumTitleComparator();
        Collections.sort(albums, comparator);
        List<String> order = new ArrayList<>();
        for (Album album : albums) order.add(album.title);
        return order;
    }

    @Test
    public void albumTitlesSkipArticlesOnlyWhenEnabled() {
        AppUtils.articleRemovalEnabled = true;
        // With removal on, The Apple sorts as Apple, ahead of Banana. "<unknown>" and the empty
        // title go last in that order, whatever order they came in.
        assertEquals(Arrays.asList("The Apple", "Banana", "<unknown>", ""),
                albumOrder("", "Banana", "<unknown>", "The Apple"));

        AppUtils.articleRemovalEnabled = false;
        // With removal off, The Apple sorts under T, after Banana, while the last two places stay
        // the same.
        assertEquals(Arrays.asList("Banana", "The Apple", "<unknown>", ""),
                albumOrder("", "Banana", "<unknown>", "The Apple"));
    }

    @Test
    public void songTitlesSortNumbersNaturally() {
        List<Song> songs = new ArrayList<>();
        for (String title : new String[]{"Track 10", "Track 2", "Track 1"}) {
            Song song = new Song();
            song.title = title;
            songs.add(song);
        }
        AppUtils.sortSafely(songs, Comparators.getSongTitleComparator());
        assertEquals("Track 1", songs.get(0).title);
        assertEquals("Track 2", songs.get(1).title);
        // Plain string order would give Track 1, Track 10, Track 2; the natural order compares the
        // numbers, 1 < 2 < 10.
        assertEquals("Track 10", songs.get(2).title);
    }
}
