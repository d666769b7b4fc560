package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import dall.studio.Dall.Player.model.Album;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.WebServicesStub;

/**
 * An album Spotify does not know is found on iTunes (artist matched ignoring case) and downloaded large; the
 * editors' "download from internet" and the lists go through this. Artist images: TagEditorsTest, OnlineArtworkTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArtworkDownloadTest {

    @Test
    public void albumCoverFallsBackToITunesAndIsDownloadedLarge() throws Exception {
        try (WebServicesStub web = new WebServicesStub().album("Blue Sky Live", "ann").start()) {
            final ImageLoader2 loader = new ImageLoader2(RuntimeEnvironment.getApplication());
            final Album album = new Album();
            album.title = "Blue Sky";
            album.artist = "Ann";
            // The loader blocks, so it runs off the main thread as the editors run it.
            final Bitmap bitmap = Executors.newSingleThreadExecutor().submit(() -> loader.fetchAlbumBitmap(album)).get();
            assertEquals(640, bitmap.getWidth());
            assertTrue(web.requests().toString(), web.requests().stream().anyMatch(r -> r.startsWith("GET /v1/search")));
            assertTrue(web.requests().toString(), web.requests().stream().anyMatch(r -> r.startsWith("GET /search?") && r.contains("term=Blue+Sky")));
            assertTrue(web.requests().toString(), web.requests().contains("GET /image/album/0/640x640bb.png"));
        }
    }
}
