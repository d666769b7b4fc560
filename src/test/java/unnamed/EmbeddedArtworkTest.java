/*
 * Checks that a cover embedded in a song's tags becomes its album's art, both through ImageLoader2
 * and through ArtworkServer. Setup writes a WAV file, embeds a 320 by 320 PNG with jaudiotagger
 * and installs MediaStoreProvider over the temporary folder. It then looks the song and its album
 * back up and clears the loader's static memos for those ids. One test waits for the loader to
 * fill an ImageView; the other starts the server and reads its raw HTTP replies through get.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;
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

/**
 * A song's embedded cover is the album's art: shown by the image loader and served by the loopback
 * server Android Auto reads album art from.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedArtworkTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private Album album;

    /**
     * Sends a bare HTTP/1.1 GET over a socket and reads the reply one byte at a time. It stops
     * once the collected text ends with the blank line after the headers, so only the status line
     * and headers are returned. The socket is closed by try-with-resources.
     */
    private static String get(final URL url) throws Exception {
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            final OutputStream out = socket.getOutputStream();
            out.write(("GET " + url.getPath() + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            final InputStream in = socket.getInputStream();
            final ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1 && !head.toString("US-ASCII").endsWith("\r\n\r\n"); ) {
                head.write(b);
            }
            return head.toString("US-ASCII");
        }
    }

    @Before
    public void albumWithCover() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only local art here, nothing is looked up online.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("downloadArtwork", false).commit();
        final File dir = tmp.newFolder("music");
        final File wav = AudioFiles.wav(dir, "one.wav", 300, "One", "Ann", "Sky", "Rock", 1);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The cover is 320 pixels wide, and both tests check for that width or its PNG type.
        ImageIO.write(new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB), "png", png);
        final AudioFile audio = AudioFileIO.read(wav);
        final Tag tag = audio.getTag();
        final AndroidArtwork artwork = new AndroidArtwork();
        artwork.setBinaryData(png.toByteArray());
        artwork.setMimeType("image/png");
        artwork.setPictureType(3);
        tag.setField(artwork);
        audio.commit();
        MediaStoreProvider.install(app, dir);
        // The song is found by canonical path, so the lookup must be given the same form of the
        // path the provider recorded.
        final Song song = MediaStoreQueries.getSongByPath(app.getContentResolver(), wav.getCanonicalPath());
        album = MediaStoreQueries.getAlbumOfSong(app, song);
        // The loader's memos are static: forget what earlier tests found for the same ids, as the editors do.
        new ImageLoader2(app).removeAlbumPath(album);
        new ImageLoader2(app).clearSongArtwork(song);
    }

    @Test
    public void imageLoaderShowsTheCover() throws Exception {
        final ImageView view = new ImageView(app);
        new ImageLoader2(app).displayAlbum(album, null, view, -1, false, false, true);
        // The loader fills the view asynchronously. Polling stops as soon as a drawable appears,
        // or after 400 rounds of 50 ms, 20 s of looper time; a bitmap 320 wide shows that the
        // embedded cover was used.
        for (int i = 0; i < 400 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertEquals(320, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void artworkServerServesTheCover() throws Exception {
        final MusicService service = Robolectric.buildService(MusicService.class).create().get();
        final ArtworkServer server = new ArtworkServer(service);
        server.start();
        try {
            // albumUrl gives the album's address on the loopback server. The reply must be
            // HTTP/1.0 200 with an image/png content type, and a path the server does not handle
            // returns 404.
            final String reply = get(new URL(server.albumUrl(album)));
            assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK"));
            assertTrue(reply, reply.contains("Content-Type: image/png"));
            assertTrue(get(new URL("http://localhost:" + server.port + "/other")).startsWith("HTTP/1.0 404"));
        } finally {
            // Stopping in finally releases the server's port even when an assertion fails.
            server.stop();
        }
    }
}
