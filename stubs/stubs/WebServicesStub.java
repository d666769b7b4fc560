/*
 * Stand-in for the web services the artwork code calls: the iTunes search API (GET /search?...&entity=album&term=)
 * and the Spotify Web API (POST /api/token with client credentials; GET /v1/search?q=&type=album|artist&limit=), as
 * one small HTTP server on 127.0.0.1. It answers from a catalogue the caller gives (albums with their artist, artists
 * with a popularity), in the JSON shapes ITunesArtworkFetcher and SpotifyImageSource parse, and its artwork URLs point
 * back to itself (GET /image/{album|artist}/{n}/{size}..., a PNG it draws in the entry's colour). start() sets the
 * system property web.service.url, the one setting unnamed.HttpUtils reads to send every service call here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebServicesStub implements Closeable {

    /** The setting unnamed.HttpUtils reads: a base URL that replaces the scheme, host and port of each call. */
    public static final String BASE_URL_PROPERTY = "web.service.url";

    /** One catalogue entry: an album (name + artist) or an artist (name + popularity), drawn in one colour. */
    public static final class Entry {
        public final String name;
        public final String artist;
        public final int popularity;
        public final int color;

        Entry(final String name, final String artist, final int popularity, final int color) {
            this.name = name;
            this.artist = artist;
            this.popularity = popularity;
            this.color = color;
        }
    }

    private final List<Entry> albums = Collections.synchronizedList(new ArrayList<Entry>());
    private final List<Entry> artists = Collections.synchronizedList(new ArrayList<Entry>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private ExecutorService executor;

    /** Adds an album with a colour drawn from its names. */
    public WebServicesStub album(final String name, final String artist) {
        return album(name, artist, colorOf(name + "\u0001" + artist));
    }

    public WebServicesStub album(final String name, final String artist, final int rgb) {
        albums.add(new Entry(name, artist, 50, rgb));
        return this;
    }

    /** Adds an artist with a colour drawn from its name. */
    public WebServicesStub artist(final String name, final int popularity) {
        return artist(name, popularity, colorOf(name));
    }

    public WebServicesStub artist(final String name, final int popularity, final int rgb) {
        artists.add(new Entry(name, null, popularity, rgb));
        return this;
    }

    private static int colorOf(final String s) {
        return (s.hashCode() & 0x7F7F7F) | 0x404040;
    }

    /** Binds a free port on 127.0.0.1, serves, and points HttpUtils here through {@link #BASE_URL_PROPERTY}. */
    public WebServicesStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "web-services-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(BASE_URL_PROPERTY, baseUrl());
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request so far, as "METHOD /path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        if (System.getProperty(BASE_URL_PROPERTY) != null) {
            System.clearProperty(BASE_URL_PROPERTY);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void handle(final HttpExchange ex) throws IOException {
        try {
            final String path = ex.getRequestURI().getRawPath();
            final String rawQuery = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            final Map<String, String> query = parse(rawQuery);
            if (path.equals("/search") && "GET".equals(ex.getRequestMethod())) {
                json(ex, 200, itunesSearch(query));
            } else if (path.equals("/api/token") && "POST".equals(ex.getRequestMethod())) {
                token(ex);
            } else if (path.equals("/v1/search") && "GET".equals(ex.getRequestMethod())) {
                spotifySearch(ex, query);
            } else if (path.startsWith("/image/")) {
                image(ex, path);
            } else {
                json(ex, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** iTunes: albums whose name contains the term, as {resultCount, results[{artistName, artworkUrl100, ...}]}. */
    private JSONObject itunesSearch(final Map<String, String> q) throws JSONException {
        final String term = norm(q.get("term"));
        final int limit = number(q.get("limit"), 50);
        final JSONArray results = new JSONArray();
        final boolean albumSearch = q.get("entity") == null || "album".equals(q.get("entity"));
        if (albumSearch && !term.isEmpty()) {
            final List<Entry> all = snapshot(albums);
            for (int i = 0; i < all.size() && results.length() < limit; i++) {
                final Entry e = all.get(i);
                if (norm(e.name).contains(term)) {
                    final String art = baseUrl() + "/image/album/" + i + "/";
                    results.put(new JSONObject().put("wrapperType", "collection").put("collectionType", "Album")
                            .put("collectionId", 1000 + i).put("collectionName", e.name).put("artistName", e.artist)
                            .put("artworkUrl60", art + "60x60bb.png").put("artworkUrl100", art + "100x100bb.png"));
                }
            }
        }
        return new JSONObject().put("resultCount", results.length()).put("results", results);
    }

    /** Spotify client-credentials token: needs Basic auth and grant_type=client_credentials. */
    private void token(final HttpExchange ex) throws IOException, JSONException {
        final String auth = ex.getRequestHeaders().getFirst("Authorization");
        final Map<String, String> form = parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        if (auth == null || !auth.startsWith("Basic ")) {
            json(ex, 401, new JSONObject().put("error", "invalid_client"));
            return;
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            json(ex, 400, new JSONObject().put("error", "unsupported_grant_type"));
            return;
        }
        final String token = "stub-token-" + (tokens.size() + 1);
        tokens.add(token);
        json(ex, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expires_in", 3600));
    }

    /** Spotify search: needs a token this server issued; type album (q album:"X"+artist:Y, or free text) or artist. */
    private void spotifySearch(final HttpExchange ex, final Map<String, String> q)
            throws IOException, JSONException {
        final String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            json(ex, 401, new JSONObject().put("error",
                    new JSONObject().put("status", 401).put("message", "No token provided")));
            return;
        }
        final String query = q.get("q") == null ? "" : q.get("q");
        final String type = q.get("type") == null ? "" : q.get("type");
        final int limit = number(q.get("limit"), 20);
        final JSONArray items = new JSONArray();
        if (type.contains("album")) {
            String album = null;
            String artist = null;
            final int a = query.indexOf("album:\"");
            if (a >= 0) {
                final int end = query.indexOf('"', a + 7);
                album = end < 0 ? query.substring(a + 7) : query.substring(a + 7, end);
                final int r = query.indexOf("artist:", end < 0 ? a : end);
                artist = r < 0 ? null : query.substring(r + 7);
            }
            final List<Entry> all = snapshot(albums);
            for (int i = 0; i < all.size() && items.length() < limit; i++) {
                final Entry e = all.get(i);
                final boolean match = album == null ? norm(e.name).contains(norm(query))
                        : norm(e.name).equals(norm(album)) && (artist == null || norm(e.artist).contains(norm(artist)));
                if (match) {
                    items.put(new JSONObject().put("name", e.name).put("album_type", "album")
                            .put("artists", new JSONArray().put(new JSONObject().put("name", e.artist)))
                            .put("images", images("album", i)));
                }
            }
            json(ex, 200, new JSONObject().put("albums", page(items, limit)));
        } else if (type.contains("artist")) {
            final String name = norm(query);
            final List<Entry> all = snapshot(artists);
            for (int i = 0; i < all.size() && items.length() < limit; i++) {
                final Entry e = all.get(i);
                final String n = norm(e.name);
                if (!name.isEmpty() && (n.contains(name) || name.contains(n))) {
                    items.put(new JSONObject().put("name", e.name).put("popularity", e.popularity)
                            .put("genres", new JSONArray()).put("images", images("artist", i)));
                }
            }
            json(ex, 200, new JSONObject().put("artists", page(items, limit)));
        } else {
            json(ex, 400, new JSONObject().put("error",
                    new JSONObject().put("status", 400).put("message", "Missing parameter type")));
        }
    }

    private static JSONObject page(final JSONArray items, final int limit) throws JSONException {
        return new JSONObject().put("items", items).put("limit", limit).put("offset", 0).put("total", items.length());
    }

    private JSONArray images(final String kind, final int index) throws JSONException {
        final JSONArray images = new JSONArray();
        for (final int size : new int[] { 640, 300, 64 }) {
            images.put(new JSONObject().put("url", baseUrl() + "/image/" + kind + "/" + index + "/" + size + ".png")
                    .put("width", size).put("height", size));
        }
        return images;
    }

    /** GET /image/{album|artist}/{index}/{size}...: a square PNG of the entry's colour, at most 640 px. */
    private void image(final HttpExchange ex, final String path) throws IOException {
        final String[] p = path.split("/");
        final List<Entry> list = p.length > 4 && "album".equals(p[2]) ? albums
                : p.length > 4 && "artist".equals(p[2]) ? artists : null;
        final int index = p.length > 4 ? number(p[3], -1) : -1;
        final List<Entry> entries = list == null ? null : snapshot(list);
        if (entries == null || index < 0 || index >= entries.size()) {
            send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final int size = Math.max(1, Math.min(640, number(p[4], 100)));
        send(ex, 200, "image/png", png(size, size, entries.get(index).color));
    }

    private static List<Entry> snapshot(final List<Entry> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static String norm(final String s) {
        // Words only, as a search service matches: "A & B (Live)" and "a b live" compare equal.
        return s == null ? "" : s.replaceAll("[^\\p{L}\\p{N}]+", " ").trim().toLowerCase(Locale.ROOT);
    }

    /** Leading digits of s ("640x640bb.png" gives 640), or the fallback. */
    private static int number(final String s, final int fallback) {
        if (s == null) {
            return fallback;
        }
        int i = 0;
        while (i < s.length() && i < 9 && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i == 0 ? fallback : Integer.parseInt(s.substring(0, i));
    }

    private static Map<String, String> parse(final String raw) {
        final Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (final String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            try {
                final String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                final String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(k, v);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
        return map;
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(final HttpExchange ex, final int code, final JSONObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange ex, final int code, final String type, final byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A solid-colour RGB PNG (signature, IHDR, one zlib IDAT, IEND). */
    static byte[] png(final int width, final int height, final int rgb) {
        final byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, o = 0; y < height; y++) {
            raw[o++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                raw[o++] = (byte) (rgb >> 16);
                raw[o++] = (byte) (rgb >> 8);
                raw[o++] = (byte) rgb;
            }
        }
        final Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        final ByteArrayOutputStream z = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x89);
        out.write('P');
        out.write('N');
        out.write('G');
        out.write('\r');
        out.write('\n');
        out.write(0x1A);
        out.write('\n');
        final ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, width);
        int32(ihdr, height);
        ihdr.write(8); // bit depth
        ihdr.write(2); // colour type: RGB
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(final ByteArrayOutputStream out, final String type, final byte[] data) {
        int32(out, data.length);
        final byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, t.length);
        out.write(data, 0, data.length);
        final CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(final ByteArrayOutputStream out, final int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
