package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import dall.studio.Dall.Player.PlaylistsActivity;
import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.AudioFiles;
import stubs.MediaStoreProvider;

/**
 * The playlist and favourites stores on player.db and the MediaStore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaylistStoreTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private Context app;
    private String a;
    private String b;
    private String c;

    @Before
    public void library() throws Exception {
        app = RuntimeEnvironment.getApplication();
        final File dir = tmp.newFolder("music");
        a = AudioFiles.wav(dir, "a.wav", 300, "A", "Zed", "Alpha", "Rock", 1).getPath();
        b = AudioFiles.wav(dir, "b.wav", 300, "B", "Yan", "Beta", "Rock", 1).getPath();
        c = AudioFiles.wav(dir, "c.wav", 300, "C", "Xia", "Gamma", "Pop", 1).getPath();
        MediaStoreProvider.install(app, dir);
    }

    private List<Song> songs(final String... paths) {
        final List<Song> found = MediaStoreQueries.getSongsByPaths(app.getContentResolver(), new HashSet<>(Arrays.asList(paths)));
        final List<Song> ordered = new ArrayList<>();
        for (final String path : paths) {
            for (final Song song : found) {
                if (song.path.equals(path)) {
                    ordered.add(song);
                }
            }
        }
        return ordered;
    }

    private static List<String> paths(final List<Song> songs) {
        final List<String> paths = new ArrayList<>();
        for (final Song song : songs) {
            paths.add(song.path);
        }
        return paths;
    }

    @Test
    public void backupRestoredOnEmptiedDatabaseGivesBackThePlaylists() throws Exception {
        final Playlist road = PlaylistStore.createPlaylist(app, "Road");
        assertEquals(3, PlaylistStore.addSongs(app, songs(c, a, b), road));
        final PlaylistsActivity activity = Robolectric.buildActivity(PlaylistsActivity.class).get();
        final Object folder = new PlaylistExportTask(activity, PlaylistStore.queryPlaylists(app)).doInBackground();

        for (final Playlist playlist : PlaylistStore.queryPlaylists(app)) {
            PlaylistStore.deletePlaylist(app, playlist);
        }
        assertEquals(0, PlaylistStore.queryPlaylists(app).size());

        final List<PlaylistEntry> entries = PlaylistRestoreTask.readEntries((File) folder);
        new PlaylistRestoreTask(app, entries).doInBackground();

        final List<Playlist> restored = PlaylistStore.queryPlaylists(app);
        assertEquals(1, restored.size());
        assertEquals("Road", restored.get(0).name);
        assertEquals(Arrays.asList(c, a, b), paths(PlaylistStore.getPlaylistTracks(app, restored.get(0))));
    }

    @Test
    public void syncCopiesMediaStorePlaylistsAndMovesKeepBothStoresInStep() {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Hits");
        final Uri uri = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        final Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(uri));
        final List<Song> songs = songs(a, b, c);
        for (int i = 0; i < songs.size(); i++) {
            final ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.get(i).id);
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            app.getContentResolver().insert(members, member);
        }
        PlaylistStore.setInitialized(app, false);
        PlaylistStore.initialize(app);
        final Playlist hits = PlaylistStore.queryPlaylists(app).get(0);
        assertEquals("Hits", hits.name);
        assertEquals(Arrays.asList(a, b, c), paths(PlaylistStore.getPlaylistTracks(app, hits)));

        // A drag of a to the end, as PlaylistActivity hands it to MoveSongTask.
        new MoveSongTask(app, hits, songs(b, c, a), 0, 2).doInBackground();
        assertEquals(Arrays.asList(b, c, a), paths(PlaylistStore.getPlaylistTracks(app, hits)));
        assertEquals(Arrays.asList(b, c, a), PlaylistStore.getMediaStorePaths(app.getContentResolver(), hits));
    }

    @Test
    public void favouritesSortByTheKeysThePopupWrites() {
        final SQLiteOpenHelper helper = new PlayerDatabaseHelper(app);
        for (final String path : Arrays.asList(b, c, a)) {
            FavoritesDb.addFavorite(helper, path);
        }
        // Popup codes: 1 album, 2 artist; direction under favoriteSortAsc.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("favoriteSort", 1).commit();
        assertEquals(Arrays.asList(a, b, c), paths(FavoritesDb.loadFavorites(app, helper)));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("favoriteSort", 2).commit();
        assertEquals(Arrays.asList(c, b, a), paths(FavoritesDb.loadFavorites(app, helper)));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("favoriteSortAsc", false).commit();
        assertEquals(Arrays.asList(a, b, c), paths(FavoritesDb.loadFavorites(app, helper)));
    }

    @Test
    public void mostPlayedFollowsPlayCountsAndRemovalClearsHistory() {
        final SQLiteOpenHelper helper = new PlayerDatabaseHelper(app);
        final List<Song> songs = songs(a, b);
        SmartPlaylistDao.incrementPlayCount(helper, songs.get(0));
        SmartPlaylistDao.incrementPlayCount(helper, songs.get(1));
        SmartPlaylistDao.incrementPlayCount(helper, songs.get(1));
        assertEquals(Arrays.asList(b, a), paths(SmartPlaylistDao.getMostPlayedSongs(app.getContentResolver(), helper)));
        SmartPlaylistDao.removePlayHistory(helper, songs.get(1));
        assertEquals(Arrays.asList(a), paths(SmartPlaylistDao.getMostPlayedSongs(app.getContentResolver(), helper)));
    }
}
