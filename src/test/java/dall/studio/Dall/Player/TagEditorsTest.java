package dall.studio.Dall.Player;

import static dall.studio.Dall.Player.Library.click;
import static dall.studio.Dall.Player.Library.settle;
import static dall.studio.Dall.Player.Library.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import stubs.ExternalStorageProvider;
import stubs.MediaScannerShadow;
import stubs.WebServicesStub;
import unnamed.AppUtils;
import unnamed.MediaStoreQueries;
import unnamed.StorageAccessDialog;
import unnamed.StorageVolumes;
import unnamed.StringRes;
import unnamed.ViewIds;

/**
 * Each editor opened as the app opens it saves into the real files, the MediaStore stand-in answers the scan that
 * follows, and the screen the user returns to shows the new values. The image sources are used on the way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class)
public class TagEditorsTest {
    /**
     * The application Robolectric creates for the test, set in library() before each test method
     * runs.
     */
    private Application app;
    /**
     * Both files sit in the Library music folder and are tagged with artist "Anna North" and album
     * "Morning"; the tests find them by the titles "First Light" and "Second Wind".
     */
    private final File first = new File(Library.music(), "first.wav");
    private final File second = new File(Library.music(), "second.m4a");

    /**
     * Runs before each test. The preference is committed synchronously, before Library.install, so
     * it is already in place when the screens first read it.
     */
    @Before
    public void library() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Lists look nothing up online here (the artist editor downloads its image itself).
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("downloadArtwork", false).commit();
        Library.install();
    }

    /**
     * Polls up to 400 times; each pass advances the main looper's clock by 50 ms and sleeps 5 ms
     * of real time so background threads can progress, giving at most 20 s of looper time. The
     * test fails if the condition still does not hold.
     */
    private static void await(final BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A blue square PNG. */
    private static byte[] png(final int size) throws Exception {
        // Built with desktop AWT and ImageIO on the JVM. The resulting bytes serve as the embedded
        // cover in one test and as the gallery pick in another.
        final java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) image.setRGB(x, y, 0x3366CC);
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Reads the file from disk again on each call, so assertions see what the editor committed; it
     * returns the first value stored for the key.
     */
    private static String tag(final File file, final FieldKey key) throws Exception {
        return AudioFileIO.read(file).getTag().getFirst(key);
    }

    /** The main screen; each test opens the screen the user opens from it. */
    private ActivityController<MainActivity> main() throws Exception {
        // setup() creates, starts and resumes the activity; settle() then lets its lists load
        // before any row is looked up.
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return main;
    }

    /** The screen a tab's row opens, created as Android would, the main screen going to the back. */
    private <T extends Activity> ActivityController<T> screen(final ActivityController<MainActivity> main, final int tab,
            final String row, final Class<T> type) throws Exception {
        // Tab 0 lists albums and tab 1 lists artists in these tests. The main screen is paused and
        // stopped before the started screen is built, so the lifecycle runs in the order Android
        // uses.
        Library.find(Library.tab(main.get(), tab), row).performClick();
        settle();
        main.pause().stop();
        final ActivityController<T> screen = Robolectric.buildActivity(type, shadowOf(main.get()).getNextStartedActivity()).setup();
        settle();
        return screen;
    }

    /** The editor the screen started for this request code, created as Android would, its tags loaded. */
    private <T extends TagImageActivity> T editor(final Activity from, final int request, final Class<T> type)
            throws Exception {
        // The request code ties the editor to the caller's request: 105 for a song, 103 for an
        // album, 104 for an artist. The editor is built from the intent exactly as it was started.
        final IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        final T editor = Robolectric.buildActivity(type, started.intent).setup().get();
        settle();
        return editor;
    }

    /** Taps the image and picks a source from the dialog it shows. */
    private void imageSource(final TagImageActivity editor, final int source) throws Exception {
        // The tap opens the source dialog; settle() lets it show before Library.click looks for
        // the entry by its localized text.
        editor.imageView.performClick();
        settle();
        click(app.getString(source));
    }

    /** Saves; the editor finishes and its result goes back to the screen, which comes to the front again. */
    private void save(final TagImageActivity editor, final ActivityController<?> from) throws Exception {
        // The content description confirms the floating button is in save mode before it is
        // pressed.
        assertEquals("Save", editor.fab.getContentDescription().toString());
        editor.fab.performClick();
        await(editor::isFinishing);
        from.pause().stop();
        // The editor's own intent is passed back so that the request code matches the caller's.
        // The restart that follows is what makes the caller refresh its contents.
        shadowOf(from.get()).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        from.restart().start().resume();
        settle();
    }

    @Test
    public void songMenuEditorWritesTheFileAndTheSongsTabShowsIt() throws Exception {
        // Before the app reads the file, a 40 px cover and disc number 2 are embedded in it; later
        // the cover is removed and the disc is checked in MediaStore.
        final AudioFile audio = AudioFileIO.read(first);
        final AndroidArtwork cover = new AndroidArtwork();
        cover.setBinaryData(png(40));
        cover.setMimeType("image/png");
        audio.getTag().setField(cover);
        audio.getTag().setField(FieldKey.DISC_NO, "2");
        audio.commit();
        // The loader's memos are static: forget what earlier tests found for this song.
        new unnamed.ImageLoader2(app).clearSongArtwork(MediaStoreQueries.getSongByPath(app.getContentResolver(), first.getCanonicalPath()));
        // Gives the web search intent a resolver, so the search option has an activity to start
        // instead of nothing.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_WEB_SEARCH), new ResolveInfo());
        final ActivityController<MainActivity> main = main();
        Library.rowMenu(main.get().songFragment.getView(), "First Light", ViewIds.edit_tag);
        final TagSongActivity editor = editor(main.get(), 105, TagSongActivity.class);
        assertEquals("First Light", editor.titleView.getText().toString());

        imageSource(editor, StringRes.google_search);
        final Intent search = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The query quotes the artist and the album, not the song title.
        assertEquals("\"Anna North\" \"Morning\"", search.getStringExtra(SearchManager.QUERY));
        // Removing the image clears the embedded cover, which the check after saving confirms.
        imageSource(editor, StringRes.remove);
        editor.titleView.setText("First Dawn");
        // A new genre makes the editor wait for the media scan.
        editor.genreView.setText("Jazz");
        save(editor, main);

        assertEquals("First Dawn", tag(first, FieldKey.TITLE));
        assertEquals("Jazz", tag(first, FieldKey.GENRE));
        assertTrue(AudioFileIO.read(first).getTag().getArtworkList().isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(texts(main.get().songFragment.getView()).toString(),
                texts(main.get().songFragment.getView()).contains("First Dawn"));

        // A new track number goes straight to MediaStore, which keeps the disc in its thousands.
        Library.rowMenu(main.get().songFragment.getView(), "First Dawn", ViewIds.edit_tag);
        final TagSongActivity again = editor(main.get(), 105, TagSongActivity.class);
        again.trackView.setText("7");
        save(again, main);
        // The row is selected by the file's canonical path, the same path used when the loader's
        // memo was cleared.
        try (android.database.Cursor row = app.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"track"}, "_data=?", new String[] {first.getCanonicalPath()}, null)) {
            assertTrue(row.moveToFirst());
            // Disc 2 and track 7 give 2 * 1000 + 7 = 2007.
            assertEquals(2007, row.getInt(0));
        }
    }

    @Test
    public void albumScreenEditorRetagsEveryFileWithACoverFromTheGallery() throws Exception {
        final ActivityController<MainActivity> main = main();
        final ActivityController<AlbumActivity> screen = screen(main, 0, "Morning", AlbumActivity.class);
        // Runs the toolbar's edit item as if the user had picked it from the menu.
        screen.get().toolbar.getMenu().performIdentifierAction(ViewIds.menu_edit_tag, 0);
        final TagAlbumActivity editor = editor(screen.get(), 103, TagAlbumActivity.class);
        ((EditText) editor.findViewById(ViewIds.album)).setText("Evening");
        ((EditText) editor.findViewById(ViewIds.year)).setText("1999");

        imageSource(editor, StringRes.choose_gallery);
        // The gallery pick goes out with request code 102. The test answers it with a file Uri to
        // a freshly written 50 px PNG and waits for the editor to decode it before saving.
        final IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(102, pick.requestCode);
        final File png = new File(app.getCacheDir(), "picked.png");
        java.nio.file.Files.write(png.toPath(), png(50));
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        await(() -> editor.selectedBitmap != null);
        save(editor, screen);

        assertEquals("Evening", tag(first, FieldKey.ALBUM));
        assertEquals("Evening", tag(second, FieldKey.ALBUM));
        assertEquals("1999", tag(second, FieldKey.YEAR));
        // The title is unchanged, so the album editor rewrote only the album-level fields it was
        // given.
        assertEquals("Second Wind", tag(second, FieldKey.TITLE));
        assertEquals(1, AudioFileIO.read(first).getTag().getArtworkList().size());
        final Album album = (Album) AppUtils.getParcelableExtra(shadowOf(editor).getResultIntent(), "album");
        assertEquals("Evening", album.title);
        // The path is the assertion message, so a failure shows which file is missing.
        assertTrue(album.artPath, new File(album.artPath).exists());
        assertEquals("Evening", screen.get().titleText.getText().toString());
        // Back on the main screen, the albums tab lists the new name.
        screen.pause().stop().destroy();
        main.restart().start().resume();
        settle();
        assertTrue(Library.texts(Library.tab(main.get(), 0)).toString(), Library.texts(Library.tab(main.get(), 0)).contains("Evening"));
    }

    @Test
    public void artistScreenEditorRenamesTheArtistWithAnImageFromTheWeb() throws Exception {
        // The stub serves a 50 px image for this artist and is closed when the try block ends,
        // even if an assertion fails.
        try (WebServicesStub web = new WebServicesStub().artist("Anna North", 50, 0x3366CC).start()) {
            final ActivityController<MainActivity> main = main();
            final ActivityController<ArtistActivity> screen = screen(main, 1, "Anna North", ArtistActivity.class);
            screen.get().toolbar.getMenu().performIdentifierAction(ViewIds.menu_edit_tag, 0);
            final TagArtistActivity editor = editor(screen.get(), 104, TagArtistActivity.class);
            editor.artistField.setText("Anna West");

            imageSource(editor, StringRes.download_internet);
            await(() -> editor.selectedBitmap != null);
            save(editor, screen);

            assertEquals("Anna West", tag(first, FieldKey.ARTIST));
            assertEquals("Anna West", tag(second, FieldKey.ARTIST));
            // The genre was not edited, so it must stay as it was.
            assertEquals("Pop", tag(first, FieldKey.GENRE));
            final Artist artist = (Artist) AppUtils.getParcelableExtra(shadowOf(editor).getResultIntent(), "artist");
            assertEquals("Anna West", artist.name);
            assertTrue(new File(artist.imagePath).exists());
            assertEquals("Anna West", screen.get().titleText.getText().toString());
            screen.pause().stop().destroy();
            main.restart().start().resume();
            settle();
            assertTrue(Library.texts(Library.tab(main.get(), 1)).toString(), Library.texts(Library.tab(main.get(), 1)).contains("Anna West"));
            // Checks that the image really came from the stub's artist image path.
            assertTrue(web.requests().toString(), web.requests().contains("GET /image/artist/0/640.png"));
            // The header shows the stored image in place of the (vector) placeholder.
            await(() -> screen.get().headerImage.getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void songOnARemovableCardIsSavedThroughTheFolderTheUserGrants() throws Exception {
        // The music folder is a removable card whose files the app may not write; its documents provider writes them
        // through the card's raw mount (a copy here).
        final File card = Library.music().getCanonicalFile();
        // The raw mount is a copy of the file under the app's files dir. The documents provider
        // writes to this copy, so the final check reads the copy and not the card's file.
        final File raw = new File(app.getFilesDir(), "media_rw");
        java.nio.file.Files.createDirectories(raw.toPath());
        java.nio.file.Files.copy(second.toPath(), new File(raw, second.getName()).toPath());
        shadowOf(app.getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("card",
                card, "SD card", android.os.Process.myUserHandle(), "mounted").setIsPrimary(false).setIsRemovable(true).setFsUuid("1234-ABCD")
                .setInternalPath(raw).build());
        // Cleared so the app reads the volumes again and finds the new card; it is cleared again
        // in finally so later tests start without the card.
        StorageVolumes.initialized = false;
        ExternalStorageProvider.install(app, "1234-ABCD", raw);
        try {
            final ActivityController<MainActivity> main = main();
            Library.rowMenu(main.get().songFragment.getView(), "Second Wind", ViewIds.edit_tag);
            final TagSongActivity editor = editor(main.get(), 105, TagSongActivity.class);
            editor.titleView.setText("Second Breath");
            // Writes are refused only after the editor has loaded the tags, so the save cannot
            // write the file directly and the storage access dialog appears.
            refuseWrites(second, true);
            editor.fab.performClick();
            await(() -> ShadowDialog.getLatestDialog() instanceof StorageAccessDialog);
            ((StorageAccessDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            final Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
            // Grants the tree the provider exposes for the card's UUID, as the picker would return
            // it.
            shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri("1234-ABCD")));
            await(editor::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        } finally {
            // Restores the file's writability even if the test fails, so later tests can rewrite
            // it.
            refuseWrites(second, false);
            StorageVolumes.initialized = false;
        }
        assertEquals("Second Breath", tag(new File(raw, second.getName()), FieldKey.TITLE));
    }

    /** Makes the file refuse writes (root ignores its mode, not its immutable flag) or take them again. */
    private static void refuseWrites(final File file, final boolean refuse) throws Exception {
        // Clears the write permission, then sets or clears the immutable flag with chattr.
        // waitFor() blocks until chattr ends so the flag is in place before the save; its exit
        // status is not checked.
        file.setWritable(!refuse);
        new ProcessBuilder("chattr", refuse ? "+i" : "-i", file.getPath()).start().waitFor();
    }
}
