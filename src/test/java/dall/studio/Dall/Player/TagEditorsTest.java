package dall.studio.Dall.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Song;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AudioFiles;
import stubs.MediaStoreProvider;
import unnamed.AppUtils;
import unnamed.MediaStoreQueries;
import unnamed.ViewIds;

/**
 * Each editor saves into the real files (tagged WAVs the test writes) and the MediaStore stand-in
 * answers the scan that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class TagEditorsTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File one;
    private File two;

    @Before
    public void library() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Covers are not looked up online here.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("downloadArtwork", false).commit();
        final File dir = tmp.newFolder("music");
        one = AudioFiles.wav(dir, "one.wav", 300, "One", "Ann", "Sky", "Rock", 1);
        two = AudioFiles.wav(dir, "two.wav", 300, "Two", "Ann", "Sky", "Rock", 2);
        MediaStoreProvider.install(app, dir);
    }

    /** Runs the main looper until done: the editors load and save on background threads. */
    private static void await(final BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String tag(final File file, final FieldKey key) throws Exception {
        return AudioFileIO.read(file).getTag().getFirst(key);
    }

    private <T extends TagActivity> T open(final Class<T> type, final String extra, final android.os.Parcelable value)
            throws Exception {
        final Intent intent = new Intent(app, type);
        AppUtils.putParcelableExtra(intent, extra, value);
        final T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Fields are filled 200 ms after the tags are read; then the save button shows on edits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    @Test
    public void songEditorWritesFieldsIntoFile() throws Exception {
        final Song song = MediaStoreQueries.getSongByPath(app.getContentResolver(), one.getCanonicalPath());
        final TagSongActivity activity = open(TagSongActivity.class, "song", song);
        await(() -> activity.audioFile != null && "One".equals(activity.titleView.getText().toString()));
        activity.titleView.setText("First");
        activity.composerView.setText("Cy");
        activity.fab.performClick();
        await(activity::isFinishing);
        assertEquals("First", tag(one, FieldKey.TITLE));
        assertEquals("Cy", tag(one, FieldKey.COMPOSER));
        assertEquals("Sky", tag(one, FieldKey.ALBUM));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("First", MediaStoreQueries.getSongByPath(app.getContentResolver(), one.getCanonicalPath()).title);
    }

    @Test
    public void albumEditorRewritesEveryFileAndReturnsTheAlbum() throws Exception {
        final Song song = MediaStoreQueries.getSongByPath(app.getContentResolver(), one.getCanonicalPath());
        final Album album = MediaStoreQueries.getAlbumOfSong(app, song);
        final TagAlbumActivity activity = open(TagAlbumActivity.class, "album", album);
        ((EditText) activity.findViewById(ViewIds.album)).setText("Sea");
        ((EditText) activity.findViewById(ViewIds.year)).setText("1999");
        // A cover picked from the gallery comes back as request 102.
        final File png = tmp.newFile("cover.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(50, 50, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        activity.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        await(() -> activity.selectedBitmap != null);
        activity.fab.performClick();
        await(activity::isFinishing);
        assertEquals("Sea", tag(one, FieldKey.ALBUM));
        assertEquals("Sea", tag(two, FieldKey.ALBUM));
        assertEquals("1999", tag(two, FieldKey.YEAR));
        assertEquals("Two", tag(two, FieldKey.TITLE));
        assertEquals(1, AudioFileIO.read(one).getTag().getArtworkList().size());
        final Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Sea", ((Album) AppUtils.getParcelableExtra(result, "album")).title);
    }

    @Test
    public void artistEditorRenamesTheArtistInEveryFile() throws Exception {
        final Song song = MediaStoreQueries.getSongByPath(app.getContentResolver(), two.getCanonicalPath());
        final Artist artist = MediaStoreQueries.getArtistById(app, song.artistId);
        final TagArtistActivity activity = open(TagArtistActivity.class, "artist", artist);
        activity.artistField.setText("Bea");
        activity.fab.performClick();
        await(activity::isFinishing);
        assertEquals("Bea", tag(one, FieldKey.ARTIST));
        assertEquals("Bea", tag(two, FieldKey.ARTIST));
        assertEquals("Rock", tag(one, FieldKey.GENRE));
        assertEquals("Bea", ((Artist) AppUtils.getParcelableExtra(shadowOf(activity).getResultIntent(), "artist")).name);
    }
}
