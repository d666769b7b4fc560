/*
 * Serves album and artist artwork over HTTP on the loopback interface, at localhost URLs built by
 * albumUrl and artistUrl. start binds the first free port from the initial one upward and runs a
 * listener thread. It also holds a partial wake lock and a Wi-Fi lock until stop releases them.
 * The listener hands each accepted socket to a RequestProcessor on its own daemon thread, which
 * parses the request line, maps the path to an album or artist id, picks an image source and
 * writes an HTTP/1.0 response. Errors send an error response, then throw an unchecked
 * InterruptedException that run recognizes.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import androidx.collection.ArrayMap;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Artwork Server
 */
public class ArtworkServer {
    /**
     * Held strongly here, while each RequestProcessor keeps only a weak reference to it.
     */
    public final MusicService service;
    /**
     * Starting port; start() raises it until a bind succeeds, and the URL builders read its
     * current value, so URLs built before start() returns may name a port nobody listens on.
     */
    public int port = 38765;
    /**
     * Closing this socket in stop() is what makes the listener's blocking accept() fail and its
     * loop end.
     */
    public ServerSocket serverSocket;
    public Thread serverThread;
    /**
     * Acquired in start() and released and nulled in stop(); the Wi-Fi lock below follows the same
     * rule.
     */
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    /**
     * Start a local server to fetch album/artist image.
     * @param service the Music Service
     */
    public ArtworkServer(MusicService service) {
        this.service = service;
    }
    /** Builds the URL under which the album's artwork is served.
     * @param a the album you want.
     * @return the cover art url.
     */
    public String albumUrl(final Album a) {
        // The id goes before an underscore and a millisecond timestamp; serve() drops everything
        // from the underscore on, so the suffix only makes each URL distinct, e.g. /album/42_123
        // is served as album 42.
        return "http://localhost:" + port + "/album/" + a.id + "_" + System.currentTimeMillis();
    }
    /** Builds the URL under which the artist's artwork is served.
     * @param a the artist you want.
     * @return the artist art url.
     */
    public String artistUrl(final Artist a) {
        // Same layout as albumUrl, resolved by serve() through the /artist/ prefix.
        return "http://localhost:" + port + "/artist/" + a.id + "_" + System.currentTimeMillis();
    }

    /**
     * Start local server, trying the following ports while the current one can't be bound.
     */
    public void start() {
        // Each failed bind moves to the next port and tries again; the loop ends only when a bind
        // succeeds.
        while (true) {
            try {
                // Backlog 0 leaves the queue length to the implementation, and binding to the
                // loopback address makes the server reachable from this device only.
                serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
                if (Logger2.enabled) {
                    Logger2.debug("Artwork Server starts at localhost:" + port);
                }
                break;
            } catch (IOException e) {
                port++;
            }
        }

        // The listener is a daemon so it does not keep the process alive; it reads serverSocket,
        // which must already be bound at this point.
        serverThread = new ListenerThread();
        serverThread.setDaemon(true);
        serverThread.start();

        // A partial wake lock keeps the CPU running while artwork is served with the screen off;
        // it stays held until stop().
        PowerManager pm = (PowerManager) service.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, service.getPackageName() + ": Artwork Server");
        wakeLock.acquire();

        // Fetched through the application context; the high-performance lock is held alongside the
        // wake lock until stop().
        WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, service.getPackageName() + ": Artwork Server");
        wifiLock.acquire();
    }

    /**
     * Stop local server.
     */
    public void stop() {
        // Closing first unblocks accept() in the listener, letting the join below return; joining
        // before closing could block indefinitely.
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (Throwable ignored) {
        }
        try {
            if (serverThread != null)
                serverThread.join();
        } catch (InterruptedException ignored) {
        }
        // Each lock is nulled after release so that a second call to stop() skips it; failures
        // during release are ignored.
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
            wakeLock = null;
        } catch (Exception ignored) {
        }
        try {
            if (wifiLock != null) {
                wifiLock.release();
            }
            wifiLock = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts connections and hands each one to a request processor.
     */
    public class ListenerThread extends Thread {
        /**
         * Only used to number the request threads' names; incremented once per accepted connection
         * on this single thread.
         */
        public long requestCount;
        public ListenerThread() {
            super("Music Server Listener");
        }
        @Override
        public void run() {
            // accept() blocks until a client connects; once stop() closes the socket it throws,
            // and the IOException ends the loop.
            try {
                while (!serverSocket.isClosed()) {
                    // Create a thread for each request.
                    new RequestProcessor(service, serverSocket.accept(), requestCount++);
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Response helper.
     */
    public static class Response {
        /**
         * Extra headers written after Content-Type in sendResponse; a later addHeader with the
         * same name replaces the earlier value.
         */
        public Map<String, String> headers = new ArrayMap<>();
        public String status;
        public String mimeType;
        /**
         * Body source; sendResponse copies at most contentLength bytes from it and then hands it
         * to StorageUtils.closeQuietly with the output stream.
         */
        public InputStream data;
        public long contentLength;
        /**
         * Any response with a non-null message is logged as an error by sendResponse when logging
         * is on, whatever its status, redirects included.
         */
        public String message;
        public Exception exception;

        /**
         * Response streaming the given data.
         */
        public Response(String status, String mimeType, InputStream data, long contentLength) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.contentLength = contentLength;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }
        /**
         * Text responses carry no exception, so this only chains to the four-argument constructor
         * with null.
         */
        public Response(String status, String mimeType, String message) {
            this(status, mimeType, message, null);
        }
        public Response(String status, String mimeType, String message, Exception exception) {
            this.status = status;
            this.mimeType = mimeType;
            this.message = message;
            this.exception = exception;
            // Data for a plain text message.
            if (message != null) {
                // The length is the byte count in the platform default charset, matching the bytes
                // streamed rather than the character count; a null message leaves data null and
                // contentLength 0, so only headers are sent.
                this.data = new ByteArrayInputStream(message.getBytes());
                this.contentLength = message.getBytes().length;
            }
        }
    }

    /**
     * Handler of requests.
     */
    public static class RequestProcessor implements Runnable {
        public final Socket socket;
        public final String threadName;
        /**
         * Weak so a pending request does not keep the service reachable; every use calls get() and
         * must handle null.
         */
        public final WeakReference<MusicService> serviceRef;

        /**
         * Construction alone starts the work: the constructor launches a named daemon thread
         * running run(), so the listener just creates one per connection.
         */
        public RequestProcessor(final MusicService service, Socket socket, long threadNumber) {
            this.socket = socket;
            this.threadName = "Artwork Server Request Processor (#" + threadNumber + ")";
            this.serviceRef = new WeakReference<>(service);

            Thread thread = new Thread(this, this.threadName);
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Reads the request line, returns the decoded URI and loads the headers into key/value pairs.
         * @param reader the request reader.
         * @param headers receives the headers, with lowercase names.
         * @return the decoded request URI, or null when there is no request line.
         */
        public final String readRequestUri(BufferedReader reader, Map<String, String> headers) {
            try {
                String requestLine = reader.readLine();
                if (requestLine == null) {
                    return null;
                }
                // Splits the request line on whitespace; e.g. "GET /album/7_5 HTTP/1.1" gives
                // method GET, then /album/7_5, then the version token that stops the URI loop.
                StringTokenizer st = new StringTokenizer(requestLine);
                if (!st.hasMoreTokens()) {
                    // sendError throws after replying, so an empty line or a method with no URI
                    // never reaches the code below.
                    sendError("400 Bad Request", "BAD REQUEST: Syntax error.");
                }
                String method = st.nextToken();

                if (!st.hasMoreTokens()) {
                    sendError("400 Bad Request", "BAD REQUEST: Missing URI for request: " + method);
                }

                String uri = null;
                boolean versionFound = false;


                // Every token between the method and the first HTTP/1.x token is joined with
                // single spaces, so a URI with raw spaces is rebuilt; when no version token
                // appears, the rest of the line is the URI and no headers are read.
                while (st.hasMoreTokens()) {
                    String e = st.nextToken();
                    if (e != null && e.startsWith("HTTP/1.")) {
                        versionFound = true;
                        break;
                    }

                    if (uri == null) {
                        uri = e;
                    } else {
                        uri += " " + e;
                    }
                }

                // Decode the URI
                uri = Uri.decode(uri);

                // If there's another token, it's protocol version, followed by HTTP headers.
                // Ignore version but parse headers.
                // NOTE: this forces header names lowercase since they are
                // case insensitive and vary by client.
                if (versionFound) {
                    // Headers run until a blank line or end of input; lines without a colon are
                    // skipped, and a repeated name keeps its last value.
                    String line = reader.readLine();
                    while (line != null && line.trim().length() > 0) {
                        int p = line.indexOf(':');
                        if (p >= 0) {
                            // Splitting at the first colon keeps later colons inside the value, as
                            // in a Host header with a port.
                            headers.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
                        }
                        line = reader.readLine();
                    }
                }
                return uri;
            } catch (IOException ioe) {
                sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
                return null;
            }
        }

        /**
         * Used for unknown paths, bad ids, missing files, a cleared service reference and encoding
         * failures.
         */
        public final Response notFoundResponse() {
            return new Response("404 Not Found", "text/plain", "Error 404, file not found.");
        }

        /**
         * Sends an error response to the client, then aborts the request with an InterruptedException.
         */
        public final void sendError(String status, String msg) {
            // The response is written before the throw, so the client gets the status and message
            // even though the request then stops.
            sendResponse(new Response(status, "text/plain", msg));
            // The checked InterruptedException escapes undeclared; run() catches it and sends
            // nothing further, which avoids a second response on the same socket.
            throw sneakyThrow(new InterruptedException());
        }

        /**
         * Throws the given throwable without declaring it.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The unchecked cast is erased at runtime, so the original throwable is thrown
            // unchanged; callers write throw sneakyThrow(...) so the compiler treats the call site
            // as ending the method.
            throw (T) thrown;
        }

        /**
         * Sends given response to the socket.
         */
        public final void sendResponse(Response response) {
            OutputStream outputStream = null;
            try {
                // The Error thrown here is caught by the Throwable handler below and only logged,
                // so nothing is sent.
                if (response.status == null) {
                    throw new Error("sendResponse(): Status can't be null.");
                }
                outputStream = socket.getOutputStream();
                PrintWriter pw = new PrintWriter(outputStream);
                // The status line is always HTTP/1.0, followed by Content-Type, the extra headers,
                // then the blank line that ends the header block.
                pw.print("HTTP/1.0 " + response.status + " \r\n");
                if (response.mimeType != null) {
                    pw.print("Content-Type: " + response.mimeType + "\r\n");
                }
                if (Logger2.enabled && response.message != null) {
                    Logger2.logError("Error, " + response.status + " : " + response.message, response.exception);
                }
                if (response.headers != null) {
                    Set<String> headers = response.headers.keySet();
                    for (String headerName : headers) {
                        pw.print(headerName + ": " + response.headers.get(headerName) + "\r\n");
                    }
                }
                pw.print("\r\n");
                // Flushing the writer before the body keeps the header text ahead of the raw bytes
                // written straight to outputStream.
                pw.flush();
                if (response.data != null) {
                    // Copies in chunks of up to 16 KiB and never more than contentLength; e.g.
                    // 40000 bytes go out as 16384, 16384 and 7232, and a stream that ends early
                    // stops the copy with fewer bytes than announced.
                    long pending = response.contentLength;
                    while (pending > 0) {
                        byte[] bytes = new byte[16 * 1024];
                        int buffSz = (int) Math.min(pending, bytes.length);
                        int read = response.data.read(bytes, 0, buffSz);
                        if (read <= 0) {
                            break;
                        }
                        outputStream.write(bytes, 0, read);
                        outputStream.flush();
                        pending -= read;
                    }
                }
                outputStream.flush();
            } catch (Throwable ioe) {
                if (Logger2.enabled) {
                    Logger2.logError("Error when send response: mime type [" + response.mimeType + "] status [" + response.status + "] message [" + response.message + "]", ioe);
                }
            } finally {
                StorageUtils.closeQuietly(outputStream, response.data);
            }
        }

        /**
         * Responds with the album cover art.
         *
         * @param albumId the album id.
         * @return a response containing the cover art.
         */
        public final Response albumImage(long albumId) {
            // Sources are tried in order: the image loader's album bitmap, the album's art path or
            // a scanned cover path, the first song's artwork or tag artwork, a remote URL from the
            // disc cache or by redirect, and finally the bundled default image.
            Album album = MediaStoreQueries.getAlbumById(serviceRef.get(), albumId);
            if (album == null) {
                // Return default.
                return resourceResponse(DrawableIds.img_album_dark);
            }

            // Found album.
            ImageLoader2 imageLoader = null;
            if (serviceRef.get() != null) {
                imageLoader = serviceRef.get().getImageLoader();
            }
            // Check the image loader first.
            if (imageLoader != null) {
                // Bitmaps from this call are sent with recycle false, so they are not recycled
                // here; bitmaps fetched or extracted further down are recycled after encoding.
                Bitmap bitmap = imageLoader.loadAlbumBitmap(album, true);
                if (bitmap != null) {
                    if (Logger2.enabled) {
                        Logger2.debug("Serving image for album " + album.title + " with cached bitmap.");
                    }
                    return bitmapResponse(bitmap, false);
                }
            }

            String coverApath = null;

            // Check the album's own cover path.
            if (album.artPath != null) {
                // A set art path wins over a scanned one, and either is served as a file;
                // fileResponse answers 404 when the file is missing rather than falling through to
                // later sources.
                coverApath = album.artPath;
                if (Logger2.enabled) {
                    Logger2.debug("Serving image for album " + album.title + " with cover: " + coverApath);
                }
            } else {
                // Look for a scanned cover path.
                coverApath = ImageLoader2.getCachedAlbumPath(album);
                if (coverApath != null) {
                    if (Logger2.enabled) {
                        Logger2.debug("Serving image for album " + album.title + " with scan: " + coverApath);
                    }
                }
            }

            // For path.
            if (coverApath != null) {
                return fileResponse(coverApath);
            }

            // Check whether the first album song has art.
            if (imageLoader != null) {
                // Only the first song is queried (limit 1); its loaded artwork is sent without
                // recycling, while artwork extracted from the song's tags is recycled once
                // encoded.
                List<Song> songs = MediaStoreQueries.getAlbumSongs(serviceRef.get(), album, 1, true);
                if (songs.size() > 0) {
                    Song song = songs.get(0);
                    Bitmap bitmap = imageLoader.loadSongArtwork(song);
                    if (bitmap != null) {
                        return bitmapResponse(bitmap, false);
                    }

                    bitmap = imageLoader.extractSongTagArtwork(song, false);
                    if (bitmap != null) {
                        return bitmapResponse(bitmap, true);
                    }
                }
            }

            if (coverApath == null) {
                // A URL on the album itself wins over one cached for it.
                coverApath = album.artworkUrl;
                if (coverApath == null) {
                    coverApath = ImageLoader2.getCachedAlbumUrl(album);
                }
            }

            // startsWith("http") accepts both http and https URLs; any other value skips straight
            // to the default image.
            if (coverApath != null && coverApath.startsWith("http")) {
                // fetchBitmap is tried first for a locally cached copy of the URL; a hit is
                // encoded and recycled.
                Bitmap bitmap = ImageLoader2.fetchBitmap(coverApath);
                if (bitmap != null) {
                    if (Logger2.enabled) {
                        Logger2.debug("Serving image for album "+album.title+" with local disc cache with url: "+coverApath);
                    }
                    return bitmapResponse(bitmap, true);
                } else {
                    // Not in cache.
                    if (imageLoader != null && imageLoader.canDownloadNow(true)) {
                        // Send redirect.
                        Response response = new Response("301 Moved Permanently", "text/html", "<html><body>Redirected: <a href=\"" + coverApath + "\">" + coverApath + "</a></body></html>");
                        // The client follows Location to fetch the image itself, but only when
                        // canDownloadNow(true) allows network use; otherwise the default image is
                        // served.
                        response.addHeader("Location", coverApath);
                        if (Logger2.enabled) {
                            Logger2.debug("Serving image for album "+album.title+" with url: "+coverApath);
                        }
                        return response;
                    }
                }
            }

            // Fall back to the default image.
            if (Logger2.enabled) {
                Logger2.debug("Serving image for album "+album.title+" with default image.");
            }
            return resourceResponse(DrawableIds.img_album_dark);
        }

        /**
         * Handles artist image streams.
         * @param artistId the artist id.
         * @return the artist photo.
         */
        public final Response artistImage(long artistId) {
            // Mirrors albumImage without the scanned-path and song steps: loader bitmap, image
            // path, remote URL from cache or by redirect, then the default artist image.
            Artist artist = MediaStoreQueries.getArtistById(serviceRef.get(), artistId);
            if (artist == null) {
                // return default.
                return resourceResponse(DrawableIds.img_artist_dark);
            }

            ImageLoader2 imageLoader = null;
            if (serviceRef.get() != null) {
                imageLoader = serviceRef.get().getImageLoader();
            }
            if (imageLoader != null) {
                Bitmap bitmap = imageLoader.loadArtistBitmap(artist, true);
                if (bitmap != null) {
                    return bitmapResponse(bitmap, false);
                }
            }

            // A non-null image path is served as a file even if missing, giving 404 instead of
            // trying the URL.
            String artwork = artist.imagePath;
            if (artwork != null) {
                // send file.
                return fileResponse(artwork);
            }

            artwork = artist.imageUrl;
            if (artwork != null && artwork.startsWith("http")) {
                Bitmap bitmap = ImageLoader2.fetchBitmap(artwork);
                if (bitmap != null) {
                    if (Logger2.enabled) {
                        Logger2.debug("Serving image for artist "+artist.name+" with local disc cache with url: "+artist.imageUrl);
                    }
                    return bitmapResponse(bitmap, true);
                } else {
                    // Not in cache.
                    if (imageLoader != null && imageLoader.canDownloadNow(true)) {
                        // Send redirect.
                        Response response = new Response("301 Moved Permanently", "text/html", "<html><body>Redirected: <a href=\"" + artwork + "\">" + artwork + "</a></body></html>");
                        response.addHeader("Location", artwork);
                        return response;
                    }
                }
            }

            return resourceResponse(DrawableIds.img_artist_dark);
        }

        /**
         * Responds a bitmap.
         * @param bitmap the bitmap to send.
         * @param recycle if recycle the bitmap.
         * @return the response for bitmap.
         */
        public final Response bitmapResponse(Bitmap bitmap, boolean recycle) {
            try {
                // The whole PNG is encoded in memory first so that Content-Length is known before
                // any byte is sent.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                byte[] data = out.toByteArray();
                InputStream bs = new ByteArrayInputStream(data);
                Response res = new Response("200 OK", "image/png", bs, data.length);
                res.addHeader("Content-Length", "" + data.length);
                return res;
            } catch (Exception e) {
                Logger2.logError(e);
                return notFoundResponse();
            } finally {
                // Recycling happens after the bytes were copied into data, so the response no
                // longer needs the bitmap; it also runs when encoding fails.
                if (recycle && bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        /**
         * Responds a resource.
         * @param resId the resource id.
         * @return the response.
         */
        public final Response resourceResponse(int resId) {
            try {
                // A cleared weak reference means the service is gone, so no resources can be read.
                MusicService service = serviceRef.get();
                if (service == null) {
                    return notFoundResponse();
                }
                // The descriptor gives the resource's byte length for Content-Length; the MIME
                // type is fixed to image/png.
                AssetFileDescriptor fd = service.getResources().openRawResourceFd(resId);
                long length = fd.getLength();
                // A length of zero or below, including an unknown length, falls through to 404.
                if (length > 0) {
                    Response response = new Response("200 OK", "image/png", fd.createInputStream(), length);
                    response.addHeader("Content-Length", "" + length);
                    return response;
                }
            } catch (Exception e) {
                Logger2.logError(e);
            }

            return notFoundResponse();
        }

        /**
         * Responds a file.
         * @param filePath the file path to check existence and send file.
         * @return the response
         */
        public final Response fileResponse(String filePath) {
            File file = new File(filePath);
            // A missing file yields 404; an existing one that cannot be opened yields 403 below.
            if (!file.exists()) {
                return notFoundResponse();
            }
            // The MIME type comes from the path, with application/octet-stream when none is found.
            String format = AppUtils.getMimeType(filePath, "application/octet-stream");
            long len = file.length();
            Response res;
            try {
                InputStream bs = new FileInputStream(file);
                res = new Response("200 OK", format, bs, len);
                res.addHeader("Content-Length", "" + len);
            } catch (IOException ioe) {
                res = new Response("403 Forbidden", "text/plain", "FORBIDDEN: Reading file failed.", ioe);
            }
            return res;
        }

        /**
         * Serve the required Uri.
         * @param uri the requested Uri.
         */
        public final Response serve(String uri) {
            if (Logger2.enabled) {
                Logger2.debug("Requesting URI:" + uri);
            }
            // Takes the last path segment and cuts it at the first underscore: /artist/15_99 gives
            // 15, and a segment without an underscore is used whole.
            String mediaId = uri;
            int pos = mediaId.lastIndexOf('/');
            if (pos >= 0) {
                mediaId = mediaId.substring(pos + 1);
            }
            if ((pos = mediaId.indexOf('_')) >= 0) {
                mediaId = mediaId.substring(0, pos);
            }
            try {
                // The id is parsed before the prefix is checked, so a bad id on any path is logged
                // and answered 404, as is a valid id under an unknown prefix.
                long id = Long.parseLong(mediaId);
                if (uri.startsWith("/album/")) {
                    return albumImage(id);
                } else if (uri.startsWith("/artist/")) {
                    return artistImage(id);
                }
            } catch (NumberFormatException e) {
                Logger2.warn("Illegal artwork media id: " + mediaId);
            }
            return notFoundResponse();
        }

        @Override
        public void run() {
            InputStream inputStream = null;
            try {
                inputStream = socket.getInputStream();
                if (inputStream == null) return;

                // One read of up to 8192 bytes is all of the request the server sees; the request
                // line and headers must arrive in it, and anything later, including a body, is
                // never read.
                int bufSize = 8192;
                byte[] buffer = new byte[bufSize];
                int read = inputStream.read(buffer, 0, bufSize);
                if (read <= 0) {
                    return;
                }

                // Creates a pass-through to the bytes of already-read header.
                ByteArrayInputStream dataIn = new ByteArrayInputStream(buffer, 0, read);
                // The reader decodes the bytes already read with the platform default charset.
                BufferedReader in = new BufferedReader(new InputStreamReader(dataIn));

                // Headers are collected but serve() uses only the URI.
                Map<String, String> pre = new ArrayMap<>();
                if (Logger2.enabled) {
                    Logger2.debug(threadName + ": Read input OK");
                }

                String uri = readRequestUri(in, pre);
                // A missing request line closes the connection with no response.
                if (uri == null) {
                    return;
                }
                if (Logger2.enabled) {
                    Logger2.debug(threadName + ": Decode header OK");
                }

                Response r = serve(uri);
                if (r != null) {
                    if (Logger2.enabled) {
                        Logger2.debug(threadName + ": Start sending response.");
                    }
                    sendResponse(r);
                    if (Logger2.enabled) {
                        Logger2.debug(threadName + ": Finished sending response.");
                    }
                } else {
                    sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: Serve() returned a null response.");
                }
            } catch (IOException ioe) {
                // sendError throws on purpose, so each call from a handler is wrapped and its
                // InterruptedException ignored.
                try {
                    sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
                } catch (Throwable ignored) {
                }
            } catch (Throwable t) {
                // sendError() ends the request with an InterruptedException once the error response is sent.
                if (!(t instanceof InterruptedException)) {
                    try {
                        sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: Exception: " + t.getMessage());
                    } catch (Throwable ignored) {
                    }
                }
            } finally {
                // The input stream and socket are closed whether or not a response was sent.
                StorageUtils.closeQuietly(inputStream);
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
