package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Album and artist images come from the web services through HttpUtils, here a server on loopback
 * that answers like iTunes and Spotify; the image itself is then downloaded by the image loader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArtworkDownloadTest {
    private HttpServer server;
    private String base;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private static byte[] png(final int width, final int height) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        final byte[] albumPng = png(64, 48);
        final byte[] artistPng = png(40, 30);
        server.createContext("/", exchange -> {
            final String uri = exchange.getRequestURI().toString();
            requests.add(exchange.getRequestMethod() + " " + uri + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body;
            String type = "application/json";
            if (uri.startsWith("/api/token")) {
                body = "{\"access_token\":\"tok\",\"expires_in\":3600}".getBytes(StandardCharsets.UTF_8);
            } else if (uri.startsWith("/v1/search") && uri.contains("type=album")) {
                body = "{\"albums\":{\"items\":[]}}".getBytes(StandardCharsets.UTF_8);
            } else if (uri.startsWith("/v1/search")) {
                body = ("{\"artists\":{\"items\":[{\"name\":\"Ann\",\"popularity\":3,\"images\":[{\"url\":\"" + base
                        + "/img/ann.png\"},{\"url\":\"" + base + "/img/small.png\"}]}]}}").getBytes(StandardCharsets.UTF_8);
            } else if (uri.startsWith("/search")) {
                body = ("{\"results\":[{\"artistName\":\"Other\",\"artworkUrl100\":\"" + base + "/img/no.png\"},"
                        + "{\"artistName\":\"ann\",\"artworkUrl100\":\"" + base + "/img/100x100bb.png\"}]}")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (uri.equals("/img/640x640bb.png")) {
                body = albumPng;
                type = "image/png";
            } else if (uri.equals("/img/ann.png")) {
                body = artistPng;
                type = "image/png";
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        System.setProperty(HttpUtils.BASE_URL_PROPERTY, base);
    }

    @After
    public void stopServer() {
        System.clearProperty(HttpUtils.BASE_URL_PROPERTY);
        server.stop(0);
    }

    /** The loader blocks, so it runs off the main thread as the editors run it. */
    private static Bitmap offMain(final Callable<Bitmap> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    @Test
    public void albumCoverFallsBackToITunesAndIsDownloadedLarge() throws Exception {
        final ImageLoader2 loader = new ImageLoader2(RuntimeEnvironment.getApplication());
        final Album album = new Album();
        album.title = "Blue Sky";
        album.artist = "Ann";
        final Bitmap bitmap = offMain(() -> loader.fetchAlbumBitmap(album));
        assertEquals(64, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
        // Spotify found no album, iTunes matched the artist ignoring case, and the 100x100 url was
        // asked for at 640x640.
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("GET /v1/search") && r.contains("type=album")));
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("GET /search?") && r.contains("term=Blue+Sky")));
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("GET /img/640x640bb.png")));
    }

    @Test
    public void artistImageComesFromSpotifyWithToken() throws Exception {
        final ImageLoader2 loader = new ImageLoader2(RuntimeEnvironment.getApplication());
        final Artist artist = new Artist();
        artist.name = "Ann";
        final Bitmap bitmap = offMain(() -> loader.fetchArtistBitmap(artist));
        assertEquals(40, bitmap.getWidth());
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("POST /api/token") && r.endsWith(" Basic "
                + android.util.Base64.encodeToString("YOUR_SPOTIFY_CLIENT_ID:YOUR_SPOTIFY_CLIENT_SECRET".getBytes(), android.util.Base64.NO_WRAP))));
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("GET /v1/search") && r.endsWith(" Bearer tok")));
    }
}
