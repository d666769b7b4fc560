/*
 * Loads album, artist and song artwork into ImageViews or LoadCallbacks, trying sources in a fixed
 * order and falling back one step at a time. A request first tags its view and callback with the
 * item and checks the shared memory cache. It then tries a local image file, a folder or tag scan
 * on a background task, a stored or remembered url, and finally a search through the artwork
 * providers. Each failing Picasso target hands on to the next step. Static maps shared by all
 * instances remember scan results and resolved urls, with an empty string meaning "looked, found
 * nothing", and asynchronous steps compare identities with the current tags to drop results for
 * items that were replaced meanwhile.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.PictureTypes;

/**
 * the image loader class
 */
public class ImageLoader2 {

    /**
     * Builds memory-cache keys for resized loads: the image uri, then the size twice as width and
     * height, then a fixed centerCrop line. The # pattern prints the number without grouping, so
     * imageSize 1200 gives "resize:1200x1200" rather than "1,200". These keys, and the plain
     * uri-plus-newline keys used when nothing is resized, must match how the cache stores the same
     * requests made with resize(imageSize, imageSize).centerCrop(). Otherwise the synchronous
     * lookups in loadAlbumBitmap and loadArtistBitmap miss.
     */
    private static final String RESIZE_FORMAT = "{0}\nresize:{1,number,#}x{1,number,#}\ncenterCrop:17\n";

    /**
     * Maps "id$title" to a local artwork file path. For example, album id 7 titled Blue uses key
     * "7$Blue". A missing entry means the album was never scanned, and an empty string means a
     * scan ran and found neither a folder image nor tag artwork. Only entries for non-empty titles
     * are read or written.
     */
    private static final Map<String, String> albumArtPaths = new ConcurrentHashMap<>();

    /**
     * Maps "title$artist" to a resolved remote url, filled only when both parts are non-empty. The
     * stored value may be an empty string when the providers or the database answered with one,
     * which loadAlbumFromUrlOrSearch treats as a final failure rather than a reason to search
     * again.
     */
    private static final Map<String, String> albumUrls = new ConcurrentHashMap<>();

    /**
     * Maps an artist name to a resolved remote image url, with the same empty-string meaning as
     * the album map; names that are empty are never looked up or stored.
     */
    private static final Map<String, String> artistUrls = new ConcurrentHashMap<>();

    /**
     * Remembers per song id whether embedded tag artwork was found. Only a false value
     * short-circuits extraction; true or absent lets the tag be read again.
     */
    private static final Map<Long, Boolean> songArtworkFound = new ConcurrentHashMap<>();

    /**
     * Handed to Picasso as its memory cache in the constructor, so bitmaps Picasso stores can be
     * read back synchronously by the loadXBitmap methods before any asynchronous request starts.
     */
    private static BitmapCache bitmapCache;
    @SuppressLint("StaticFieldLeak")
    private static Picasso imageLoader;
    /**
     * True on devices with fewer than 4 processors. In that case local-file requests also carry
     * requestTag, so pause() holds them back as well as network loads.
     */
    private static boolean fewCores = Runtime.getRuntime().availableProcessors() < 4;

    /**
     * Path of the application cache directory, set once by the first constructor; the song artwork
     * cache files are created under the directory AppUtils derives from it.
     */
    private static String cacheDir;
    /**
     * Picasso's HTTP disk cache, used by isInDiskCache. It stays null if creating it failed in the
     * constructor.
     */
    private static Cache diskCache;

    /**
     * Square edge in pixels for thumbnail requests, read from the image_size dimension; also the
     * lower bound in the tag artwork size checks.
     */
    private final int imageSize;
    /**
     * Shorter side of the display in pixels, used as the target size when downscaling embedded
     * artwork.
     */
    private final int screenSize;
    private final SharedPreferences prefs;
    private final ArtworkProvider[] artworkSources;
    /**
     * Pending Picasso targets of this instance, held strongly because Picasso keeps only weak
     * references to Target objects; guarded by synchronizing on the list itself.
     */
    private final List<ImageTarget<?>> targets = new ArrayList<>();
    /**
     * Identity tag attached to requests that may be paused or cancelled together through pause(),
     * resume() and clearRequests().
     */
    private final Object requestTag = new Object();
    /**
     * Held weakly so the loader does not keep an Activity alive. Each use re-reads it, and a
     * collected context simply skips the database and active-state checks that need it.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Set by pause() and cleared by resume(). Background tasks block in isCancelledOrPaused while
     * it is true.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * Monitor that paused tasks wait on and that resume() notifies; the paused flag is re-checked
     * under it so a resume between the check and the wait is not lost.
     */
    private final Object pauseLock = new Object();

    /**
     * create the image loader instance
     *
     * @param context the context
     */
    public ImageLoader2(Context context) {
        // The memory cache and the Picasso instance are process-wide and built once, by whichever
        // constructor runs first, under the class lock. Later instances reuse them and ignore
        // their own context for these.
        if (bitmapCache == null) {
            synchronized (ImageLoader2.class) {
                if (bitmapCache == null) {
                    bitmapCache = new BitmapCache(context);
                }
            }
        }

        if (imageLoader == null) {
            synchronized (ImageLoader2.class) {
                if (imageLoader == null) {
                    // Short timeouts keep a slow artwork host from holding a pool thread for long:
                    // 3 seconds to connect, 5 to read or write.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(3L, TimeUnit.SECONDS);
                    builder.readTimeout(5L, TimeUnit.SECONDS);
                    builder.writeTimeout(5L, TimeUnit.SECONDS);
                    // A failure to size or create the disk cache is only logged; the client is
                    // then built without an HTTP cache, and diskCache stays null.
                    try {
                        File cacheDir = AppUtils.getPicassoCacheDir(context);
                        long size = AppUtils.getDiskCacheSize(cacheDir);
                        diskCache = new Cache(cacheDir, size);
                        builder.cache(diskCache);
                    } catch (Throwable e) {
                        Logger2.logError(e);
                    }

                    OkHttp3Downloader downloader = new OkHttp3Downloader(builder.build());
                    // Uses the application context so the shared Picasso instance does not hold
                    // the calling Activity.
                    Picasso.Builder loaderBuilder = new Picasso.Builder(context.getApplicationContext());
                    loaderBuilder.memoryCache(bitmapCache);
                    loaderBuilder.downloader(downloader);
                    if (Logger2.enabled) {
                        loaderBuilder.loggingEnabled(true);
                    }
                    imageLoader = loaderBuilder.build();
                }
            }
        }

        contextRef = new WeakReference<>(context);
        this.imageSize = context.getResources().getDimensionPixelSize(R.dimen.image_size);
        // Takes the smaller display side, so a 1080x2340 screen gives 1080 whatever the
        // orientation.
        this.screenSize = Math.min(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Providers are asked in this order, and every lookup loop stops at the first non-empty
        // url, so the first provider wins whenever it answers.
        this.artworkSources = new ArtworkProvider[]{
                new SpotifyImageSource(context),
                new ITunesArtworkFetcher()
        };
        // Only the first instance sets the static path; later ones keep it.
        if (cacheDir == null) {
            cacheDir = context.getApplicationContext().getCacheDir().getPath();
        }
    }

    /**
     * Resolve and return album url
     *
     * @param searchMode true to query the artwork providers, false to read the stored url
     * @return the album image url
     */
    public String resolveAlbumUrl(Album album, boolean searchMode) {
        // The cache key needs both title and artist. Without them the lookup and the final store
        // are skipped, so such albums query the providers or database on every call.
        String key = null;
        if (!TextUtils.isEmpty(album.title) && !TextUtils.isEmpty(album.artist)) {
            key = album.title + "$" + album.artist;
        }

        String url = null;
        if (key != null) {
            url = albumUrls.get(key);
        }

        if (url == null) {
            if (searchMode) {
                // Stops at the first non-empty answer. If every provider returns empty, url holds
                // the last provider's value, which may be an empty string and is then cached as
                // "nothing found".
                for (ArtworkProvider source : artworkSources) {
                    url = source.getAlbumArtUrl(album);
                    if (!TextUtils.isEmpty(url)) {
                        break;
                    }
                }

                // Writes a newly found url to the database only when it differs from the album's
                // current artworkUrl, avoiding a redundant write when the search confirms what is
                // stored.
                if (contextRef.get() instanceof DatabaseHelperProvider
                        && !TextUtils.isEmpty(url) && !TextUtils.equals(url, album.artworkUrl)) {
                    ImageDao.setAlbumImage(((DatabaseHelperProvider) contextRef.get()).getDatabaseHelper(), album, url);
                }
            } else if (contextRef.get() instanceof DatabaseHelperProvider) {
                url = ImageDao.getAlbumImage(((DatabaseHelperProvider) contextRef.get()).getDatabaseHelper(), album);
            }

            // Any non-null result is remembered, including an empty string, so later calls for the
            // same title and artist skip both the search and the database.
            if (url != null && key != null) {
                albumUrls.put(key, url);
            }
        }
        return url;
    }

    /**
     * You need to run this method on background thread.
     *
     * @param album the album
     * @return the full quality bitmap
     * @throws IOException the io exception
     */
    public Bitmap fetchAlbumBitmap(Album album) throws IOException {
        if (album == null) {
            throw new IllegalArgumentException("Album should not be null.");
        }

        // The provider loop writes each answer into album.artworkUrl and stops at the first
        // non-empty one. The field is cleared first so a failed search cannot leave the old value
        // looking like a match, and it is restored before the method returns or throws.
        String originalUrl = album.artworkUrl;
        album.artworkUrl = null;
        for (ArtworkProvider source : artworkSources) {
            album.artworkUrl = source.getAlbumArtUrl(album);
            if (!TextUtils.isEmpty(album.artworkUrl)) {
                break;
            }
        }

        String url = album.artworkUrl;
        album.artworkUrl = originalUrl; // never modify the entity
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException(
                    "No matches found for album " + album.title + " by artist " + album.artist +
                            ". Please change album and artist name and try again.");
        }

        // RGB_565 uses 2 bytes per pixel instead of 4. get() blocks until Picasso has loaded the
        // full, unresized image, or throws IOException.
        RequestCreator creator = imageLoader.load(Uri.parse(url));
        creator.config(Bitmap.Config.RGB_565);

        return creator.get();
    }

    /**
     * Fetch artist bitmap.
     *
     * @param artist the artist
     * @return the bitmap
     * @throws IOException the io exception
     */
    public Bitmap fetchArtistBitmap(Artist artist) throws IOException {
        if (artist == null) {
            throw new IllegalArgumentException("Artist should not be null.");
        }

        // Same sequence as fetchAlbumBitmap applied to the artist's imageUrl: clear, ask each
        // provider in order, restore, then load synchronously.
        String originalUrl = artist.imageUrl;
        artist.imageUrl = null;
        for (ArtworkProvider source : artworkSources) {
            artist.imageUrl = source.getArtistImageUrl(artist);
            if (!TextUtils.isEmpty(artist.imageUrl)) {
                break;
            }
        }

        String url = artist.imageUrl;
        artist.imageUrl = originalUrl; // never modify the entity
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException(
                    "No matches found for artist with name " + artist.name +
                            ". Please change artist name and try again.");
        }

        RequestCreator creator = imageLoader.load(Uri.parse(url));
        creator.config(Bitmap.Config.RGB_565);

        return creator.get();
    }

    /**
     * Display album.
     *
     * @param album            the album
     * @param callback         the load callback
     * @param imageView        the image view
     * @param placeholderResId the placeholder res id, -1 for none
     * @param priority         true for high priority.
     */
    public void displayAlbum(Album album, LoadCallback callback, ImageView imageView,
                             int placeholderResId, boolean allowNetwork, boolean searchOnline,
                             boolean priority) {
        // High priority requests share one executor; others go to the album pool, so album and
        // artist background tasks queue separately.
        loadAlbumInto(album, callback, imageView, null, placeholderResId,
                allowNetwork, searchOnline, priority ? ThreadPools.HIGH_PRIORITY : ThreadPools.ALBUM_POOL);
    }

    /**
     * Display album.
     *
     * @param album       the album
     * @param callback    the load callback
     * @param imageView   the image view
     * @param placeholder the placeholder
     * @param priority    true for high priority.
     */
    public void displayAlbumWithDrawable(Album album, LoadCallback callback, ImageView imageView,
                                         Drawable placeholder, boolean allowNetwork, boolean searchOnline,
                                         boolean priority) {
        loadAlbumInto(album, callback, imageView,
                placeholder, -1, allowNetwork, searchOnline,
                priority ? ThreadPools.HIGH_PRIORITY : ThreadPools.ALBUM_POOL);
    }

    /**
     * Loads an artwork url; when allowNetwork is false only cached images are used.
     */
    private void loadAlbumUrlInto(String url, LoadCallback callback, ImageView imageView,
                                  boolean allowNetwork, Album target, boolean fallback,
                                  boolean enableAnimation) {
        // Drops the request if the view or callback was already retagged to another item.
        if (isStaleTarget(imageView, callback, target)) {
            return;
        }

        if (!TextUtils.isEmpty(url)) {
            RequestCreator creator = imageLoader.load(url);
            creator.config(Bitmap.Config.RGB_565);
            // Only requests that would go to the network get requestTag, so pause() holds network
            // loads while disk-cached images keep loading.
            if (!isInDiskCache(url)) {
                creator.tag(requestTag);
            }
            // Callers pass their allowNetwork flag here. Resizing when it is true keeps the stored
            // key in step with the resized key loadAlbumBitmap builds for the same flag.
            if (fallback) {
                //noinspection SuspiciousNameCombination
                creator.resize(imageSize, imageSize);
                creator.centerCrop();
                creator.noFade();
            }

            // OFFLINE makes Picasso serve the url only from its caches, so the load fails instead
            // of downloading.
            if (!allowNetwork) {
                creator.networkPolicy(NetworkPolicy.OFFLINE);
            }

            // A view-less request still needs a target to deliver the bitmap to the callback. With
            // neither, or with an empty url, nothing is loaded and no one is notified.
            if (imageView != null) {
                creator.into(new AlbumCallbackTarget(callback, imageView, target,
                        enableAnimation));
            } else if (callback != null) {
                creator.into(new AlbumCallbackTarget(callback, null, target,
                        enableAnimation));
            }
        }
    }

    /**
     * The album or artist setting falls back to the general "downloadArtwork" setting, which
     * itself defaults to true, so all downloads are allowed unless a setting turns them off.
     */
    private boolean isDownloadAllowed(boolean album) {
        return prefs.getBoolean(album ? "downloadAlbumArtwork" : "downloadArtistArtwork",
                prefs.getBoolean("downloadArtwork", true));
    }

    private void loadAlbumInto(Album album, LoadCallback callback, ImageView imageView, Drawable placeholder,
                               int placeholderResId, boolean allowNetwork, boolean searchOnline, Executor executor) {
        // Tags are set before any early return, so earlier requests for this view or callback see
        // themselves as stale and drop their results even when this call ends right away.
        if (imageView != null && album != null) {
            imageView.setTag(album);
        }

        if (callback != null && album != null) {
            LoadCallback.assignTag(callback, album);
        }

        if (callback == null && imageView == null) {
            return;
        }

        // Albums titled "<unknown>", a null album and disabled artwork all end with the
        // placeholder and a failure callback, without any lookup.
        if (album == null || "<unknown>".equals(album.title) || !isArtworkEnabled()) {
            setImageOrPlaceholder(imageView, placeholder, placeholderResId);
            if (callback != null) {
                callback.onLoadFailed();
            }
            return;
        }

        // A memory-cache hit is shown synchronously, and the callback gets onLoadSuccess with no
        // Picasso request at all.
        Bitmap bitmap = loadAlbumBitmap(album, allowNetwork);
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }

            if (callback != null) {
                callback.onLoadSuccess(bitmap);
            }
            return;
        }

        // The placeholder stays visible while the asynchronous steps below run.
        setImageOrPlaceholder(imageView, placeholder, placeholderResId);

        // Check folder image cache

        if (!TextUtils.isEmpty(album.artPath)) {
            RequestCreator creator = imageLoader.load(new File(album.artPath));
            creator.config(Bitmap.Config.RGB_565);
            // Local files skip requestTag unless the device has few cores, so pause() does not
            // delay them on faster devices.
            if (fewCores) {
                creator.tag(requestTag);
            }
            // allowNetwork also decides whether the image is resized to the thumbnail square,
            // matching the key variant loadAlbumBitmap looks for.
            if (allowNetwork) {
                //noinspection SuspiciousNameCombination
                creator.resize(imageSize, imageSize);
                creator.centerCrop();
                creator.noFade();
            }
            // On failure AlbumFileFallbackTarget calls loadAlbumFromFileOrFetch. For an album
            // whose path came from albumArtPaths, that retries the same file once with
            // AlbumFetchFallbackTarget, whose failure then moves on to the url steps.
            creator.into(new AlbumFileFallbackTarget(callback, imageView, album,
                    allowNetwork, searchOnline, executor));
            return;
        } else if (!TextUtils.isEmpty(album.title)
                && !TextUtils.isEmpty(albumArtPaths.get(album.id + "$" + album.title))) {
            // A previously scanned folder image or cached tag image for this album; the
            // empty-string "nothing found" entry fails the isEmpty check above and falls through
            // to the scan step.
            String path = albumArtPaths.get(album.id + "$" + album.title);
            RequestCreator creator = imageLoader.load(new File(path));
            creator.config(Bitmap.Config.RGB_565);
            if (fewCores) {
                creator.tag(requestTag);
            }
            if (allowNetwork) {
                //noinspection SuspiciousNameCombination
                creator.resize(imageSize, imageSize);
                creator.centerCrop();
                creator.noFade();
            }
            creator.into(new AlbumFileFallbackTarget(callback, imageView, album,
                    allowNetwork, searchOnline, executor));
            return;
        }

        // No known file: decide between scanning on a background task and going straight to url
        // loading.
        loadAlbumFromFileOrFetch(album, callback, imageView, allowNetwork,
                searchOnline, executor);
    }

    private void loadAlbumFromFileOrFetch(Album album,
                                          LoadCallback callback,
                                          ImageView imageView,
                                          boolean allowNetwork, boolean searchOnline, Executor executor) {
        // Three states of the cached path drive the branch below: null means not yet scanned, an
        // empty string means scanned without result, and anything else is a file to load.
        String path = null;
        if (!TextUtils.isEmpty(album.title)) {
            path = albumArtPaths.get(album.id + "$" + album.title);
        }

        // Starts the folder and tag scan on the chosen executor; its onPostExecute continues with
        // the file or the url step.
        if (path == null) {
            if (isStaleTarget(imageView, callback, album)) {
                return;
            }
            new AlbumArtworkTask(album, callback, imageView, allowNetwork,
                    searchOnline, executor).executeOnExecutor(executor, new Void[0]);
        } else if (path.length() == 0) {
            if (isDownloadAllowed(true)) {
                loadAlbumFromUrlOrSearch(album, callback, imageView,
                        allowNetwork, searchOnline, executor);
            } else if (callback != null && LoadCallback.tagOf(callback) == album) {
                callback.onLoadFailed();
            }
        } else {
            if (isStaleTarget(imageView, callback, album)) {
                return;
            }
            // Loads the remembered file; if it fails, AlbumFetchFallbackTarget continues with the
            // url step rather than scanning again.
            RequestCreator creator = imageLoader.load(new File(path));
            creator.config(Bitmap.Config.RGB_565);
            if (fewCores) {
                creator.tag(requestTag);
            }
            if (allowNetwork) {
                //noinspection SuspiciousNameCombination
                creator.resize(imageSize, imageSize);
                creator.centerCrop();
                creator.noFade();
            }
            creator.into(new AlbumFetchFallbackTarget(callback, imageView, album,
                    allowNetwork, searchOnline, executor));
        }
    }

    private void loadAlbumFromUrlOrSearch(Album album, LoadCallback callback, ImageView imageView,
                                          boolean allowNetwork, boolean searchOnline, Executor executor) {
        // A resolved url remembered for this title and artist takes precedence over
        // album.artworkUrl. A null here means resolution has not run yet in this process.
        String albumUrl = null;
        if (!TextUtils.isEmpty(album.title) && !TextUtils.isEmpty(album.artist)) {
            albumUrl = albumUrls.get(album.title + "$" + album.artist);
        }

        // canDownload combines the download preference with the optional Wi-Fi check. When false,
        // stored urls are still tried, but from cache only.
        boolean canDownload = canDownloadNow(true);

        if (albumUrl == null) {
            // The album already carries a url. If downloading is possible it is fetched online,
            // and on failure AlbumUrlFallbackTarget starts AlbumUrlTask to resolve a new one.
            if (!TextUtils.isEmpty(album.artworkUrl)) {
                if (canDownload) {
                    if (isStaleTarget(imageView, callback, album)) {
                        return;
                    }
                    RequestCreator creator = imageLoader.load(album.artworkUrl);
                    creator.config(Bitmap.Config.RGB_565);
                    if (!isInDiskCache(album.artworkUrl)) {
                        creator.tag(requestTag);
                    }
                    if (allowNetwork) {
                        //noinspection SuspiciousNameCombination
                        creator.resize(imageSize, imageSize);
                        creator.centerCrop();
                        creator.noFade();
                    }

                    creator.into(new AlbumUrlFallbackTarget(callback, imageView, album,
                            allowNetwork, searchOnline, executor));
                } else {
                    // Without download permission the stored url is loaded OFFLINE, and the
                    // caller's allowNetwork and searchOnline become the resize and fade flags of
                    // loadAlbumUrlInto.
                    loadAlbumUrlInto(album.artworkUrl, callback, imageView,
                            false, album, allowNetwork, searchOnline);
                }
                return;
            }

            if (isStaleTarget(imageView, callback, album)) {
                return;
            }

            // No url at all: resolve one on the executor. canDownload decides whether AlbumUrlTask
            // searches the providers or only reads the database.
            new AlbumUrlTask(album, callback, imageView, canDownload, allowNetwork,
                    searchOnline).executeOnExecutor(executor, new Void[0]);
            return;
        }

        // Copies the resolved url into the album so later memory-cache lookups build their key
        // from it.
        album.artworkUrl = albumUrl;
        if (albumUrl.length() > 0) {
            loadAlbumUrlInto(album.artworkUrl, callback, imageView, canDownload, album,
                    allowNetwork, searchOnline);
        } else if (callback != null && LoadCallback.tagOf(callback) == album) {
            callback.onLoadFailed();
        }
    }

    /**
     * Display artist.
     *
     * @param artist           the artist
     * @param target           the load callback
     * @param imageView        the image view
     * @param placeholderResId the placeholder res id, -1 for none
     * @param priority         true for high priority.
     */
    public void displayArtist(Artist artist, LoadCallback target,
                              ImageView imageView, int placeholderResId,
                              boolean allowNetwork, boolean searchOnline,
                              boolean priority) {
        // Artist requests use their own pool unless high priority, mirroring displayAlbum.
        loadArtistInto(artist, target, imageView, null, placeholderResId,
                allowNetwork, searchOnline, priority ? ThreadPools.HIGH_PRIORITY : ThreadPools.ARTIST_POOL);
    }

    /**
     * Display artist.
     *
     * @param artist      the artist.
     * @param target      the load callback.
     * @param imageView   the imageView
     * @param placeholder the placeholder
     * @param priority    true for high priority.
     */
    public void displayArtistWithDrawable(Artist artist, LoadCallback target,
                                          ImageView imageView, Drawable placeholder,
                                          boolean allowNetwork, boolean searchOnline,
                                          boolean priority) {
        loadArtistInto(artist, target, imageView, placeholder, -1,
                allowNetwork, searchOnline, priority ? ThreadPools.HIGH_PRIORITY : ThreadPools.ARTIST_POOL);
    }

    /**
     * Load an artist image url; when allowNetwork is false only cached images are used.
     *
     * @param url             the image url
     * @param callback        the load callback
     * @param imageView       the image view
     * @param allowNetwork    whether the network may be used
     * @param target          the artist
     * @param searchOnline    true to resize and center-crop to the thumbnail size
     * @param enableAnimation true to fade the loaded image in.
     */
    private void loadArtistUrlInto(String url, LoadCallback callback,
                                   ImageView imageView, boolean allowNetwork, Artist target,
                                   boolean searchOnline, boolean enableAnimation) {
        // Same sequence as loadAlbumUrlInto for artists: stale check, tag only uncached urls,
        // resize when searchOnline is set, OFFLINE when the network is not allowed.
        if (isStaleTarget(imageView, callback, target)) {
            return;
        }

        if (!TextUtils.isEmpty(url)) {
            RequestCreator creator = imageLoader.load(url);
            creator.config(Bitmap.Config.RGB_565);
            if (!isInDiskCache(url)) {
                creator.tag(requestTag);
            }
            if (searchOnline) {
                //noinspection SuspiciousNameCombination
                creator.resize(imageSize, imageSize);
                creator.centerCrop();
                creator.noFade();
            }

            if (!allowNetwork) {
                creator.networkPolicy(NetworkPolicy.OFFLINE);
            }

            if (imageView != null) {
                creator.into(new ImageTarget<>(callback, imageView, target,
                        enableAnimation));
            } else if (callback != null) {
                creator.into(new ImageTarget<>(callback, null, target,
                        enableAnimation));
            }
        }
    }

    private void loadArtistInto(Artist artist, LoadCallback callback, ImageView imageView, Drawable placeholder,
                                int placeholderResId, boolean allowNetwork, boolean searchOnline, Executor externalExecutor) {
        if (imageView != null && artist != null) {
            imageView.setTag(artist);
        }

        if (callback != null && artist != null) {
            LoadCallback.assignTag(callback, artist);
        }

        if (callback == null && imageView == null) {
            return;
        }

        // Artists named "<unknown>" get the placeholder and a failure callback without any lookup,
        // like unknown albums.
        if (artist == null || "<unknown>".equals(artist.name) || !isArtworkEnabled()) {
            setImageOrPlaceholder(imageView, placeholder, placeholderResId);
            if (callback != null) {
                callback.onLoadFailed();
            }
            return;
        }

        // Synchronous memory-cache check first; a hit skips every asynchronous step.
        Bitmap bitmap = loadArtistBitmap(artist, allowNetwork);
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }

            if (callback != null) {
                callback.onLoadSuccess(bitmap);
            }
            return;
        }

        setImageOrPlaceholder(imageView, placeholder, placeholderResId);

        // A stored local image path is tried before any url; on failure ArtistFetchFallbackTarget
        // continues with loadArtistFetch when downloads are allowed.
        if (!TextUtils.isEmpty(artist.imagePath)) {
            RequestCreator creator = imageLoader.load(new File(artist.imagePath));
            creator.config(Bitmap.Config.RGB_565);
            if (fewCores) {
                creator.tag(requestTag);
            }
            if (allowNetwork) {
                //noinspection SuspiciousNameCombination
                creator.resize(imageSize, imageSize);
                creator.centerCrop();
                creator.noFade();
            }
            creator.into(new ArtistFetchFallbackTarget(callback, imageView, artist,
                    allowNetwork, searchOnline, externalExecutor));
            return;
        }

        // Unlike albums, artists have no folder or tag scan, so without download permission the
        // load ends here with a failure callback.
        if (isDownloadAllowed(false)) {
            loadArtistFetch(artist, callback, imageView, allowNetwork,
                    searchOnline, externalExecutor);
        } else if (callback != null && LoadCallback.tagOf(callback) == artist) {
            callback.onLoadFailed();
        }
    }

    /**
     * Load artist image from its cached or remote url.
     *
     * @param artist           the artist
     * @param callback         the load callback
     * @param imageView        the image view
     * @param externalExecutor the external executor
     */
    private void loadArtistFetch(Artist artist, LoadCallback callback, ImageView imageView, boolean allowNetwork, boolean searchOnline, Executor externalExecutor) {
        // A resolved url remembered for this artist name overrides artist.imageUrl, and null means
        // no resolution has run for the name yet.
        String artistUrl = !TextUtils.isEmpty(artist.name) ? artistUrls.get(artist.name) : null;

        boolean downloadOnWifi = canDownloadNow(false);
        // No remembered url and none stored on the artist: resolve one in the background,
        // searching providers when downloading is possible, otherwise reading the database.
        if (artistUrl == null) {
            if (TextUtils.isEmpty(artist.imageUrl)) {
                if (isStaleTarget(imageView, callback, artist)) {
                    return;
                }
                new ArtistUrlTask(artist, callback, imageView, downloadOnWifi, allowNetwork,
                        searchOnline).executeOnExecutor(externalExecutor, new Void[0]);
            } else {
                // With download permission the stored url is fetched online, and on failure
                // ArtistUrlFallbackTarget starts a fresh ArtistUrlTask; otherwise it is tried from
                // cache only.
                if (downloadOnWifi) {
                    if (isStaleTarget(imageView, callback, artist)) {
                        return;
                    }
                    RequestCreator creator = imageLoader.load(artist.imageUrl);
                    creator.config(Bitmap.Config.RGB_565);
                    if (!isInDiskCache(artist.imageUrl)) {
                        creator.tag(requestTag);
                    }
                    if (allowNetwork) {
                        //noinspection SuspiciousNameCombination
                        creator.resize(imageSize, imageSize);
                        creator.centerCrop();
                        creator.noFade();
                    }

                    creator.into(new ArtistUrlFallbackTarget(callback, imageView, artist,
                            allowNetwork, searchOnline, externalExecutor));
                } else {
                    loadArtistUrlInto(artist.imageUrl, callback, imageView, false, artist,
                            allowNetwork, searchOnline);
                }
            }
        } else {
            // An empty remembered url counts as a settled "nothing found" and ends in a failure
            // callback without searching again.
            artist.imageUrl = artistUrl;
            if (artistUrl.length() > 0) {
                loadArtistUrlInto(artist.imageUrl, callback, imageView, downloadOnWifi,
                        artist, allowNetwork, searchOnline);
            } else if (callback != null && LoadCallback.tagOf(callback) == artist) {
                callback.onLoadFailed();
            }
        }
    }

    /**
     * Downloads need the album or artist preference. When "downloadWiFi" is on (the default) and
     * the context implements ActiveCheck, its isActive() result decides, and any other context
     * allows the download.
     */
    public boolean canDownloadNow(boolean album) {
        if (!isDownloadAllowed(album)) {
            return false;
        }

        if (prefs.getBoolean("downloadWiFi", true) && contextRef.get() instanceof ActiveCheck) {
            return ((ActiveCheck) contextRef.get()).isActive();
        }
        return true;
    }

    /**
     * Returns true when the load should be dropped: nothing to deliver to, or the view or callback
     * now carries another item. Comparison is by identity, so an equal but distinct Album object
     * also counts as stale.
     */
    private static boolean isStaleTarget(ImageView imageView, LoadCallback callback, Object id) {
        if (imageView == null && callback == null) {
            if (Logger2.enabled) {
                Logger2.debug("ImageLoader:TaskNotActual: both callback and image view are null, no need to continue. tag "
                        + (id == null ? "null" : id));
            }
            return true;
        }

        // A view with no tag compares against id by identity as well, so an untagged view is stale
        // for any non-null id.
        if (imageView != null && imageView.getTag() != id) {
            if (Logger2.enabled) {
                Logger2.debug("ImageLoader:TaskNotActual: image view already changed, ignore it. tag "
                        + (id == null ? "null" : id));
            }
            return true;
        }

        if (callback != null && LoadCallback.tagOf(callback) != id) {
            if (Logger2.enabled) {
                Logger2.debug("ImageLoader:TaskNotActual: callback already changed, ignore it. tag "
                        + (id == null ? "null" : id));
            }
            return true;
        }

        return false;
    }

    /**
     * Prefers the remembered url and falls back to the album's own artworkUrl when the remembered
     * value is missing or empty.
     */
    public static String getCachedAlbumUrl(Album album) {
        if (album == null) {
            return null;
        }

        String albumUrl = null;
        if (!TextUtils.isEmpty(album.title) && !TextUtils.isEmpty(album.artist)) {
            albumUrl = albumUrls.get(album.title + "$" + album.artist);
        }

        if (TextUtils.isEmpty(albumUrl)) {
            return album.artworkUrl;
        }
        return albumUrl;
    }

    /**
     * Returns only a real path: both the "not scanned" null and the "nothing found" empty string
     * give null.
     */
    public static String getCachedAlbumPath(Album album) {
        if (album == null) {
            return null;
        }

        if (!TextUtils.isEmpty(album.title)) {
            String path = albumArtPaths.get(album.id + "$" + album.title);
            if (!TextUtils.isEmpty(path)) {
                return path;
            }
        }
        return null;
    }

    /**
     * Answers whether the url is in Picasso's HTTP disk cache; the loaders use this to leave
     * cached requests untagged so pause() does not hold them.
     */
    public static boolean isInDiskCache(String key) {
        return ImageCacheChecker.isCached(diskCache, key);
    }

    /**
     * Synchronous, cache-only load of any uri. Returns null when the loader was never built, when
     * the image is not cached, or on any error, which is only logged.
     */
    public static Bitmap fetchBitmap(String url) {
        try {
            if (imageLoader != null) {
                RequestCreator creator = imageLoader.load(Uri.parse(url));
                creator.config(Bitmap.Config.RGB_565);
                creator.networkPolicy(NetworkPolicy.OFFLINE);
                return creator.get();
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        }
        return null;
    }

    /**
     * Looks only in the memory cache and never starts a load, so it can run on the UI thread. The
     * key depends on allowNetwork in the same way the asynchronous loaders decide on resizing.
     */
    public Bitmap loadAlbumBitmap(Album album, boolean allowNetwork) {
        if (album == null) {
            return null;
        }

        if (isArtworkEnabled()) {
            String url = null;
            Bitmap bitmap;
            // An album with artPath is looked up only by that file, and a miss here does not go on
            // to the url lookup below.
            if (!TextUtils.isEmpty(album.artPath)) {
                String finalUrl = Uri.fromFile(new File(album.artPath)).toString();
                if (allowNetwork) {
                    //noinspection SuspiciousNameCombination
                    finalUrl = MessageFormat.format(RESIZE_FORMAT, finalUrl, imageSize);
                } else {
                    finalUrl += '\n';
                }
                bitmap = bitmapCache.get(finalUrl);
            } else {
                String path = null;
                if (!TextUtils.isEmpty(album.title)) {
                    path = albumArtPaths.get(album.id + "$" + album.title);
                }

                if (!TextUtils.isEmpty(path)) {
                    String finalUrl = Uri.fromFile(new File(path)).toString();
                    if (allowNetwork) {
                        //noinspection SuspiciousNameCombination
                        finalUrl = MessageFormat.format(RESIZE_FORMAT, finalUrl, imageSize);
                    } else {
                        finalUrl += '\n';
                    }
                    bitmap = bitmapCache.get(finalUrl);
                } else {
                    bitmap = null;
                }

                // The url lookup happens only when no file bitmap was found and album downloads
                // are allowed.
                if (bitmap == null && isDownloadAllowed(true)) {
                    if (TextUtils.isEmpty(album.artworkUrl)) {
                        String albumUrl = null;
                        if (!TextUtils.isEmpty(album.title) && !TextUtils.isEmpty(album.artist)) {
                            albumUrl = albumUrls.get(album.title + "$" + album.artist);
                        }

                        if (albumUrl != null) {
                            // Copies a remembered url into the album when it has none, so later
                            // calls and the asynchronous steps see it too; this is done even when
                            // the bitmap lookup then misses.
                            album.artworkUrl = albumUrl;
                        }
                    }

                    if (!TextUtils.isEmpty(album.artworkUrl)) {
                        url = album.artworkUrl;
                    }

                    if (url != null) {
                        String finalUrl = url;
                        if (allowNetwork) {
                            //noinspection SuspiciousNameCombination
                            finalUrl = MessageFormat.format(RESIZE_FORMAT, finalUrl, imageSize);
                        } else {
                            finalUrl += '\n';
                        }

                        bitmap = bitmapCache.get(finalUrl);
                    }
                }
            }

            return bitmap;
        }
        return null;
    }

    /**
     * Memory-cache lookup for artists built the same way as loadAlbumBitmap: the local image path
     * first, otherwise the remote url when artist downloads are allowed.
     */
    public Bitmap loadArtistBitmap(Artist artist, boolean allowNetwork) {
        if (artist == null) {
            return null;
        }

        if (isArtworkEnabled()) {
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(artist.imagePath)) {
                String finalUrl = Uri.fromFile(new File(artist.imagePath)).toString();
                if (allowNetwork) {
                    //noinspection SuspiciousNameCombination
                    finalUrl = MessageFormat.format(RESIZE_FORMAT, finalUrl, imageSize);
                } else {
                    finalUrl += '\n';
                }

                bitmap = bitmapCache.get(finalUrl);
            } else if (isDownloadAllowed(false)) {
                String url = !TextUtils.isEmpty(artist.name) ? artistUrls.get(artist.name) : null;
                if (url != null) {
                    // Any remembered url, even an empty one, replaces artist.imageUrl; an empty
                    // value then makes the lookup below return null.
                    artist.imageUrl = url;
                }

                if (!TextUtils.isEmpty(artist.imageUrl)) {
                    url = artist.imageUrl;
                } else {
                    url = null;
                }

                if (url != null) {
                    if (allowNetwork) {
                        //noinspection SuspiciousNameCombination
                        url = MessageFormat.format(RESIZE_FORMAT, url, imageSize);
                    } else {
                        url += '\n';
                    }

                    bitmap = bitmapCache.get(url);
                }
            }
            return bitmap;
        }
        return null;
    }

    /**
     * Load song artwork from the memory cache.
     *
     * @param song the song
     * @return the bitmap
     */
    public Bitmap loadSongArtwork(Song song) {
        if (song != null && isArtworkEnabled()) {
            // The key combines id and modification time, so a changed file yields a new key and
            // the old bitmap is not reused. It matches the key SongArtworkTask stores under.
            String finalUrl = song.id + "_" + song.dateModified + '\n';
            return bitmapCache.get(finalUrl);
        }
        return null;
    }

    public void displaySong(Song song, Album album, LoadCallback target, ImageView imageView,
                            int placeholderResId, boolean searchOnline) {
        loadSongInto(song, album, target, imageView, null, placeholderResId, searchOnline,
                ThreadPools.HIGH_PRIORITY);
    }

    public void displaySongWithDrawable(Song song, Album album, LoadCallback target, ImageView imageView,
                                        Drawable placeholder, boolean searchOnline) {
        loadSongInto(song, album, target, imageView, placeholder, -1, searchOnline,
                ThreadPools.HIGH_PRIORITY);
    }

    /**
     * Unlike the album and artist paths, disabled artwork only shows the placeholder here and does
     * not call onLoadFailed; it also returns before tagging the view or callback.
     */
    public final void loadSongInto(Song song, Album album, LoadCallback target, ImageView imageView,
                                   Drawable placeholder, int placeholderResId,
                                   boolean searchOnline, Executor externalExecutor) {
        if (song == null) {
            return;
        }

        if (target == null && imageView == null) {
            return;
        }

        if (!isArtworkEnabled()) {
            setImageOrPlaceholder(imageView, placeholder, placeholderResId);
            return;
        }

        if (imageView != null) {
            imageView.setTag(song);
        }

        if (target != null) {
            LoadCallback.assignTag(target, song);
        }

        Bitmap bitmap = loadSongArtwork(song);
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }

            if (target != null) {
                target.onLoadSuccess(bitmap);
            }
        } else {
            // While the task runs only a placeholder drawable is shown, since the resource id is
            // passed as -1. The id travels into the task for the album fallback.
            setImageOrPlaceholder(imageView, placeholder, -1);
            new SongArtworkTask(song, album, target, imageView, placeholder, placeholderResId,
                    searchOnline, externalExecutor).executeOnExecutor(externalExecutor, new Void[0]);
        }
    }

    /**
     * Pause pending image requests and background load tasks.
     */
    public void pause() {
        // Background tasks block at their next isCancelledOrPaused check, and Picasso pauses
        // requests carrying requestTag; requests already running without the tag continue.
        paused.set(true);
        imageLoader.pauseTag(requestTag);
    }

    /**
     * Resume paused image requests and background load tasks.
     */
    public void resume() {
        // The flag is cleared before notifying, so a woken task and any task checking afterwards
        // both see false and carry on.
        paused.set(false);
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }

        imageLoader.resumeTag(requestTag);
    }

    /**
     * Reads embedded artwork from the song file's tag with jaudiotagger and returns a decoded
     * RGB_565 bitmap, or null. includeThumbnail applies a stricter minimum size; otherwise smaller
     * images pass when they are the largest frame. Large results are scaled down to screenSize.
     */
    public Bitmap extractSongTagArtwork(Song song, boolean includeThumbnail) {
        if (song != null && !TextUtils.isEmpty(song.path) && song.canReadTags()) {
            try {
                // A recorded false skips the file read entirely; clearSongArtwork removes the
                // record so the song can be read again.
                Boolean has = songArtworkFound.get(song.id);
                if (has != null && !has) {
                    // the song is known to have no embedded album artwork
                    return null;
                }

                AudioFile audioFile = AudioFileIO.read(new File(song.path));
                if (audioFile != null) {
                    Tag tagData = audioFile.getTag();
                    if (tagData != null) {
                        List<Artwork> frames = tagData.getArtworkList();
                        if (frames != null && frames.size() > 0) {
                            Artwork artworkFrame = null;
                            Artwork maxArtworkFrame = null;
                            // Picks two candidates in one pass: the last frame of the library's
                            // default picture type, and the frame with the most binary data, where
                            // the first of equal sizes wins and missing data counts as 0.
                            for (Artwork frame : frames) {
                                if (frame.getPictureType() == PictureTypes.DEFAULT_ID.intValue()) {
                                    artworkFrame = frame;
                                }

                                if (maxArtworkFrame != null) {
                                    long currentSize = frame.getBinaryData() == null ? 0 : frame.getBinaryData().length;
                                    long maxSize = maxArtworkFrame.getBinaryData() == null ? 0 : maxArtworkFrame.getBinaryData().length;
                                    if (currentSize > maxSize) {
                                        maxArtworkFrame = frame;
                                    }
                                } else {
                                    maxArtworkFrame = frame;
                                }
                            }

                            if (artworkFrame != null) {
                                byte[] bytes = artworkFrame.getBinaryData();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                                if (bitmap != null) {
                                    boolean suited;
                                    // Thumbnail mode needs width above and height at least
                                    // min(500, imageSize). With imageSize 240 a 241x240 image
                                    // passes but 240x240 does not; with imageSize 800 the bound is
                                    // 500.
                                    if (includeThumbnail) {
                                        int minSize = Math.min(500, imageSize);
                                        suited = bitmap.getWidth() > minSize && bitmap.getHeight() >= minSize;
                                    } else {
                                        // && binds tighter than ||: either both sides are at least
                                        // 300, or this frame is also the largest one, so a 200x200
                                        // default frame passes when no frame is bigger.
                                        suited = bitmap.getWidth() >= 300 && bitmap.getHeight() >= 300
                                                || artworkFrame == maxArtworkFrame;
                                    }

                                    if (suited) {
                                        songArtworkFound.put(song.id, true);
                                        // Scales only when both sides exceed screenSize, bringing
                                        // the shorter side down to it. With screenSize 1080,
                                        // 2000x1600 scales by 0.675 to 1350x1080, while 1200x900
                                        // stays as is.
                                        if (bitmap.getWidth() > screenSize && bitmap.getHeight() > screenSize) {
                                            float scale = (float) screenSize / Math.min(bitmap.getWidth(), bitmap.getHeight());
                                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                                                    Math.round(bitmap.getWidth() * scale),
                                                    Math.round(bitmap.getHeight() * scale),
                                                    true);
                                            // The source is recycled only when a distinct scaled
                                            // copy came back, so the returned bitmap is never
                                            // recycled.
                                            if (scaledBitmap != null && scaledBitmap != bitmap) {
                                                bitmap.recycle();
                                                return scaledBitmap;
                                            }
                                        }
                                        return bitmap;
                                    }
                                    bitmap.recycle();
                                }
                            }

                            // Second try with the largest frame when it is a different frame;
                            // outside thumbnail mode any decodable largest frame is accepted.
                            if (maxArtworkFrame != artworkFrame) {
                                byte[] bytes = maxArtworkFrame.getBinaryData();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                                if (bitmap != null) {
                                    // The song is marked as having artwork before the size check,
                                    // so a largest frame too small for thumbnail mode still
                                    // records true.
                                    songArtworkFound.put(song.id, true);
                                    boolean suited;
                                    if (includeThumbnail) {
                                        int minSize = Math.min(500, imageSize);
                                        suited = bitmap.getWidth() > minSize && bitmap.getHeight() >= minSize;
                                    } else {
                                        suited = true;
                                    }

                                    if (suited) {
                                        if (bitmap.getWidth() > screenSize && bitmap.getHeight() > screenSize) {
                                            float scale = (float) screenSize / Math.min(bitmap.getWidth(), bitmap.getHeight());
                                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                                                    Math.round(bitmap.getWidth() * scale),
                                                    Math.round(bitmap.getHeight() * scale),
                                                    true);
                                            if (scaledBitmap != null && scaledBitmap != bitmap) {
                                                bitmap.recycle();
                                                return scaledBitmap;
                                            }
                                        }
                                        return bitmap;
                                    }
                                    bitmap.recycle();
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                if (Logger2.enabled) {
                    Logger2.logError("ImageLoader:ALBUM: Loading album artwork bitmap error from song tag: ", e);
                }
            }

            // Reached after every unsuitable frame and after caught errors. Only the non-thumbnail
            // call records false, so a failed thumbnail-mode attempt does not stop a later
            // full-size extraction.
            if (!includeThumbnail) {
                songArtworkFound.put(song.id, false);
            }
        }
        return null;
    }

    /**
     * Writes the song's artwork to a PNG file in the artwork cache directory and returns its path,
     * or null; AlbumArtworkTask uses the path as the album's artwork file.
     */
    private String cacheSongArtwork(Song song) {
        if (song == null || TextUtils.isEmpty(song.path)) {
            return null;
        }

        try {
            Boolean has = songArtworkFound.get(song.id);
            if (has != null && !has) {
                // not found embedded album art work
                return null;
            }

            // The file name is the md5 of the song path, so each song maps to one cache file and
            // an existing file is returned without re-reading the tag.
            String fileName = AppUtils.md5(song.path);
            File cacheFile = new File(AppUtils.getArtworkCacheDir(cacheDir), fileName);
            if (cacheFile.exists()) {
                return cacheFile.getPath();
            }

            // A bitmap already in the memory cache is written as is; only when that misses is the
            // tag read with the full-size rules.
            Bitmap bitmap = loadSongArtwork(song);
            boolean fromTag = false;
            if (bitmap == null) {
                bitmap = extractSongTagArtwork(song, false);
                fromTag = true;
            }

            if (bitmap != null) {
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(cacheFile);
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        return cacheFile.getPath();
                    }
                } catch (Throwable e) {
                    Logger2.logError(e);
                } finally {
                    // Only a bitmap decoded from the tag is recycled here, because a memory-cache
                    // bitmap is still owned and possibly shown by the cache.
                    if (fromTag) {
                        bitmap.recycle();
                    }

                    StorageUtils.closeQuietly(stream);
                }
                // Reached when compress returned false or threw; the partial file is deleted so
                // the existence check above never returns a broken cache file.
                cacheFile.delete();
            }
        } catch (Throwable e) {
            if (Logger2.enabled) {
                Logger2.logError("ImageLoader:ALBUM: Loading album artwork cache error from song tag: ", e);
            }
        }

        return null;
    }

    /**
     * Master switch read by every display and lookup path, defaulting to on.
     */
    public final boolean isArtworkEnabled() {
        return prefs.getBoolean("showArtwork", true);
    }

    /**
     * A drawable wins over a resource id, and -1 means no resource, leaving the view unchanged
     * when neither is given. An OutOfMemoryError while setting it is swallowed after requesting a
     * garbage collection.
     */
    public final void setImageOrPlaceholder(ImageView imageView, Drawable drawable, int placeholderResId) {
        if (imageView == null) {
            return;
        }

        try {
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            } else if (placeholderResId != -1) {
                imageView.setImageResource(placeholderResId);
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    /**
     * Cancels only requests carrying requestTag; untagged ones already in flight still complete.
     * Clearing the list then lets Picasso drop the weakly held targets.
     */
    public void clearRequests() {
        try {
            imageLoader.cancelTag(requestTag);
        } catch (Throwable e) {
            Logger2.logError(e);
        }

        synchronized (targets) {
            targets.clear();
        }
    }

    /**
     * Forgets the scan result for this album, so the next load scans its folder and tag again.
     */
    public void removeAlbumPath(Album album) {
        if (album == null) {
            return;
        }

        String key = album.id + "$" + album.title;
        ImageLoader2.albumArtPaths.remove(key);
    }

    /**
     * Resets everything known about the song's artwork: the found flag, the PNG cache file, and
     * memory entries keyed by that file's uri and by id_dateModified. Errors are only logged.
     */
    public void clearSongArtwork(Song song) {
        if (song == null) {
            return;
        }

        try {
            songArtworkFound.remove(song.id);
            if (!TextUtils.isEmpty(song.path)) {
                String fileName = AppUtils.md5(song.path);
                File cacheFile = new File(AppUtils.getArtworkCacheDir(cacheDir), fileName);
                if (cacheFile.exists()) {
                    boolean del = cacheFile.delete();
                    if (Logger2.enabled) {
                        Logger2.debug("Song artwork cache deleted: " + song.title + "@" + song.dateModified + ": " + fileName + " " + del);
                    }

                    Uri uri = Uri.fromFile(cacheFile);
                    bitmapCache.remove(uri.toString());
                }
            }

            String songUrl = song.id + "_" + song.dateModified;
            bitmapCache.remove(songUrl);
        } catch (Throwable e) {
            if (Logger2.enabled) {
                Logger2.logError("Error when clear album artwork cache from song tag: ", e);
            }
        }
    }

    /**
     * Background step for song artwork: memory cache, then embedded tag artwork in thumbnail mode,
     * and when both miss it hands over to the album path with the song's album.
     */
    private class SongArtworkTask extends BackgroundTask<Void, Void, Bitmap> {

        private final WeakReference<ImageView> viewRef;
        private final Song song;
        private final LoadCallback callback;
        private final Drawable placeholder;
        private final boolean resize;
        private final int placeholderRes;
        private final Executor executor;
        private Album album;

        SongArtworkTask(Song song, Album album, LoadCallback callback, ImageView view, Drawable placeholder,
                        int placeholderRes, boolean resize, Executor executor) {
            // Runs at the highest thread priority, so the song in view is not queued behind album
            // and artist work.
            super(Thread.MAX_PRIORITY);
            this.song = song;
            this.album = album;
            this.resize = resize;
            this.callback = callback;
            this.viewRef = new WeakReference<>(view);
            this.placeholder = placeholder;
            this.placeholderRes = placeholderRes;
            this.executor = executor;
        }

        @Override
        public Bitmap runInBackground(Void... voids) {
            if (song == null) {
                return null;
            }

            // A second memory check on the worker catches artwork cached between the caller's
            // check and this run.
            Bitmap bitmap = loadSongArtwork(song);
            if (bitmap != null) {
                return bitmap;
            }

            // Stores the tag bitmap under the same id_dateModified key loadSongArtwork reads, so
            // the next display of the song is synchronous.
            bitmap = extractSongTagArtwork(song, true);
            if (bitmap != null) {
                String key = song.id + "_" + song.dateModified + '\n';
                bitmapCache.put(key, bitmap);
                return bitmap;
            }

            // The album lookup is done here on the worker so onPostExecute can fall back to it
            // without querying the media store.
            if (album == null) {
                album = MediaStoreQueries.getAlbumOfSong(contextRef.get(), song);
            }

            return null;
        }

        /**
         * Results apply only to views and callbacks still tagged with this song, compared by
         * identity.
         */
        @Override
        public void onPostExecute(Bitmap bitmap) {
            ImageView imageView = viewRef.get();
            if (bitmap != null) {
                if (imageView != null && imageView.getTag() == song) {
                    imageView.setImageBitmap(bitmap);
                }
                if (callback != null && LoadCallback.tagOf(callback) == song) {
                    callback.onLoadSuccess(bitmap);
                }
            } else {
                if (isStaleTarget(imageView, callback, song)) {
                    return;
                }

                // Falls back to the album artwork: the song's searchOnline flag becomes the album
                // load's allowNetwork, and online search is turned off for it.
                if (album != null) {
                    loadAlbumInto(album, callback, imageView, placeholder,
                            placeholderRes, resize, false, executor);
                } else if (callback != null && LoadCallback.tagOf(callback) == song) {
                    callback.onLoadFailed();
                }
            }
        }
    }

    /**
     * Resolves an album url on a worker through resolveAlbumUrl, then loads it. fromCache is the
     * caller's canDownload value and selects a provider search when true or a database read when
     * false.
     */
    @SuppressLint("StaticFieldLeak")
    private class AlbumUrlTask extends BaseLoadTask<Album> {

        private final boolean fromCache;
        private final boolean useFallback;
        private final boolean allowDownload;

        AlbumUrlTask(Album album, LoadCallback callback, ImageView view, boolean fromCache,
                     boolean useFallback, boolean allowDownload) {
            super(album, callback, view);
            this.fromCache = fromCache;
            this.useFallback = useFallback;
            this.allowDownload = allowDownload;
        }

        @Override
        public String runInBackground(Void... voids) {
            if (isCancelled() || target == null || isCancelledOrPaused()) {
                return null;
            }

            if (Logger2.enabled) {
                Logger2.debug("ImageLoader:ALBUM: Loading album url for ["
                        + target.title + "]");
            }

            // Blocks here while loading is paused, and returns null for cancelled or stale tasks
            // before doing any lookup.
            return resolveAlbumUrl(target, fromCache);
        }

        @Override
        public void onPostExecute(String result) {
            // Only a url different from the one the album already has is worth loading, since the
            // same url has just failed or is about to be tried. The new url is set on the
            // in-memory album only.
            if (!TextUtils.isEmpty(result) && (target.artworkUrl == null || !TextUtils.equals(result, target.artworkUrl))) {
                if (Logger2.enabled) {
                    Logger2.debug("ImageLoader:ALBUM: Album ["
                            + target.title + "] uri is loaded for " + result);
                }
                target.artworkUrl = result; // never update to db
                // Constructor order maps the flags: fromCache becomes allowNetwork, useFallback
                // the resize flag, and allowDownload the fade flag.
                loadAlbumUrlInto(result, callback, viewRef == null ? null : viewRef.get(), fromCache,
                        target, useFallback, allowDownload);
            } else if (!isTargetStale() && callback != null && LoadCallback.tagOf(callback) == target) {
                callback.onLoadFailed();
            }
        }
    }

    /**
     * Scans for local artwork for an album on a worker and records the outcome in albumArtPaths.
     * It tries a cover image in the folder of the album's first song, then that song's embedded
     * artwork, and onPostExecute loads the found file or moves on to the url steps.
     */
    @SuppressLint("StaticFieldLeak")
    private class AlbumArtworkTask extends BaseLoadTask<Album> {

        final boolean resizeAlbum;

        final boolean fallbackFlag;

        final Executor executorRef;

        AlbumArtworkTask(Album album, LoadCallback callback, ImageView view, boolean resizeAlbum,
                         boolean fallbackFlag, Executor executorRef) {
            super(Thread.MAX_PRIORITY, album, callback, view);
            this.resizeAlbum = resizeAlbum;
            this.fallbackFlag = fallbackFlag;
            this.executorRef = executorRef;
        }

        @Override
        public String runInBackground(Void... voids) {
            // No title means no cache key, so nothing is recorded and onPostExecute goes straight
            // to the url steps.
            if (TextUtils.isEmpty(target.title)) {
                return null;
            }

            String uniqueKey = target.id + "$" + target.title;
            String path = albumArtPaths.get(uniqueKey);
            // Another task may have finished the scan since the caller checked; a cached empty
            // string is returned as well and counts as "nothing found".
            if (path != null) {
                return path; // find existing album
            }

            Song firstSong = MediaStoreQueries.getFirstSongOfAlbum(contextRef.get(), target);
            if (firstSong == null || TextUtils.isEmpty(firstSong.path)) {
                // Without a first song or its path there is nothing to scan, so "nothing found" is
                // recorded and later loads skip the scan.
                albumArtPaths.put(uniqueKey, "");
                return null;
            }

            int pos = firstSong.path == null ? -1 : firstSong.path.lastIndexOf(File.separator);
            String parentPath = pos >= 0 ? firstSong.path.substring(0, pos) : null;
            if (!TextUtils.isEmpty(parentPath)) {
                // Folder images are trusted only when the folder holds a single album; otherwise a
                // shared cover.jpg could belong to another album, so only the tag is tried.
                boolean singleFolder = MediaStoreQueries.isSingleAlbumFolder(contextRef.get(),
                        parentPath);
                if (singleFolder) { // only load cover image for single-folder album
                    if (Logger2.enabled) {
                        Logger2.debug("ImageLoader:ALBUM: Album cover scanning for album ["
                                + target.title + "] in folder: " + parentPath);
                    }

                    String filePath = findFolderArtwork(parentPath);
                    if (!TextUtils.isEmpty(filePath)) {
                        if (Logger2.enabled) {
                            Logger2.debug("ImageLoader:ALBUM: Loading album artwork success ["
                                    + target.title + "] using artwork file: " + filePath);
                        }
                        if (!TextUtils.isEmpty(target.title)) {
                            albumArtPaths.put(uniqueKey, filePath);
                        }
                        return filePath;
                    }
                } else if (Logger2.enabled) {
                    Logger2.debug("ImageLoader:ALBUM: Loading album artwork failed ["
                            + target.title + "], not single folder.");
                }
            }

            if (Logger2.enabled) {
                Logger2.debug("ImageLoader:ALBUM: Loading album ["
                        + target.title + "] from song tag " + firstSong.path);
            }

            // try load from song id3 tag and save to local.
            String tagPath = cacheSongArtwork(firstSong);
            // Tag extraction failed too: the empty marker makes later loads go straight to the url
            // steps until removeAlbumPath clears it.
            if (TextUtils.isEmpty(tagPath)) {
                if (Logger2.enabled) {
                    Logger2.debug("ImageLoader:ALBUM: Loading album artwork failed ["
                            + target.title + "] using song tag: " + firstSong.path);
                }
                albumArtPaths.put(uniqueKey, "");
                return null;
            }

            if (Logger2.enabled) {
                Logger2.debug("ImageLoader:ALBUM: Loading album artwork success ["
                        + target.title + "] using song tag: " + firstSong.path + ", cache generated " + new File(tagPath).getName());
            }
            // The tag artwork file is remembered just like a folder image, so later loads reach it
            // through the cached-path branch.
            albumArtPaths.put(uniqueKey, tagPath);
            return tagPath;
        }

        @Override
        public void onPostExecute(String result) {
            // An empty result covers both "nothing found" and the missing-title case; without
            // download permission this ends in a failure callback.
            if (TextUtils.isEmpty(result)) { // no local artwork, fall back to the online url
                if (isDownloadAllowed(true)) {
                    loadAlbumFromUrlOrSearch(target, callback, viewRef != null ? viewRef.get() : null,
                            resizeAlbum, fallbackFlag, executorRef);
                } else if (callback != null && target == LoadCallback.tagOf(callback)) {
                    callback.onLoadFailed();
                }
            } else {
                // Only the found-file branch checks staleness here; the url branch relies on the
                // checks inside loadAlbumFromUrlOrSearch.
                if (isTargetStale()) {
                    return;
                }

                RequestCreator creator = imageLoader.load(new File(result));
                creator.config(Bitmap.Config.RGB_565);
                if (fewCores) {
                    creator.tag(requestTag);
                }
                // resizeAlbum carries the original allowNetwork flag, keeping the cache key
                // consistent with the synchronous lookups.
                if (resizeAlbum) {
                    creator.resize(imageSize, imageSize);
                    creator.centerCrop();
                    creator.noFade();
                }

                creator.into(new AlbumFetchFallbackTarget(callback, viewRef
                        != null ? viewRef.get() : null, target, resizeAlbum,
                        fallbackFlag, executorRef));
            }
        }

        /**
         * Find artwork in parent folder, it may be slow. Do not call on main-thread of the application.
         *
         * @param parentPath directory of current song located.
         * @return null if there is no suitable image found, otherwise returns the path of image.
         */
        private String findFolderArtwork(String parentPath) {
            if (TextUtils.isEmpty(parentPath)) {
                return null;
            }

            try {
                File parentFolder = new File(parentPath);
                // Accepts, case-insensitively, folder.jpg, cover.jpg and any albumart*.jpg; other
                // names and other extensions are ignored.
                File[] artworkFiles = parentFolder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        filename = filename.toLowerCase();

                        return filename.equals("folder.jpg") ||
                                filename.equals("cover.jpg") ||
                                (filename.endsWith(".jpg") && filename.startsWith("albumart"));
                    }
                });

                if (artworkFiles != null && artworkFiles.length > 0) {
                    if (artworkFiles.length > 1) {
                        // Sorts by descending rank. Arrays.sort on objects is stable, so files of
                        // equal rank keep the listFiles order, which the platform does not define.
                        Arrays.sort(artworkFiles, new Comparator<File>() {
                            @Override
                            public int compare(File file1, File file2) {
                                String fileName1 = file1.getName().toLowerCase();
                                String fileName2 = file2.getName().toLowerCase();

                                int order1 = rank(fileName1);
                                int order2 = rank(fileName2);
                                if (order1 > order2) {
                                    return -1;
                                } else if (order1 == order2) {
                                    return 0;
                                }
                                return 1;
                            }

                            // Priority: folder.jpg | cover.jpg | albumart*large.jpg | others
                            private int rank(String file) {
                                // Example ranks: "Folder.JPG" lowercased gives 3,
                                // "albumartsmall.jpg" gives 0 and "albumart_{id}_large.jpg" gives
                                // 1.
                                if (file.equals("folder.jpg")) {
                                    return 3;
                                } else if (file.equals("cover.jpg")) {
                                    return 2;
                                } else if (file.startsWith("albumart") && file.endsWith("large.jpg")) {
                                    return 1;
                                }
                                return 0;
                            }
                        });
                    }

                    for (File artFile : artworkFiles) {
                        // The first ranked file from 4096 bytes up to, but not including, 1572864
                        // bytes wins. A 2 MB folder.jpg is skipped in favour of a 200 KB
                        // cover.jpg, and null is returned when every match is outside the range.
                        long length = artFile.length();
                        // Omit too small or too large image files
                        if (length >= 4 * 1024 && length < 1536 * 1024) {
                            return artFile.getPath();
                        }
                    }
                }
            } catch (Throwable e) {
                Logger2.logError(e);
            }
            return null;
        }
    }

    /**
     * Shared base for tasks that resolve a path or url for one item. It holds the item, the
     * callback and a weak view reference, and decides staleness against their current tags.
     */
    @SuppressLint("StaticFieldLeak")
    private abstract class BaseLoadTask<T> extends BackgroundTask<Void, Void, String> {
        final T target;
        final LoadCallback callback;
        final WeakReference<ImageView> viewRef;

        BaseLoadTask(T target, LoadCallback callback, ImageView view) {
            // Tasks built without a priority get this fixed default; AlbumArtworkTask passes
            // Thread.MAX_PRIORITY instead.
            this(11, target, callback, view);
        }

        BaseLoadTask(int priority, T target, LoadCallback callback, ImageView view) {
            super(priority);
            this.target = target;
            this.callback = callback;
            if (view != null) {
                this.viewRef = new WeakReference<>(view);
            } else {
                this.viewRef = null;
            }
        }

        /**
         * Assert task actually
         *
         * @return true if the task is stale, otherwise false.
         */
        final boolean isTargetStale() {
            // Unlike isStaleTarget, a view that has been garbage collected counts as absent, so a
            // task with no callback and a collected view is stale.
            if (callback == null && (viewRef == null || viewRef.get() == null)) {
                return true;
            }

            if (viewRef != null && viewRef.get() != null && target != viewRef.get().getTag()) {
                return true;
            }

            // Also stale when the callback was reused for another item, as with recycled list
            // rows.
            return callback != null && target != LoadCallback.tagOf(callback);
        }

        /**
         * Wait while loading is paused, then check if the task is stale.
         *
         * @return true if the wait was interrupted or the task is stale, otherwise false.
         */
        final boolean isCancelledOrPaused() {
            // Double-checked under pauseLock: a resume that lands between the two checks is seen
            // by the second, so the task never waits after the notify has already happened.
            if (paused.get()) {
                synchronized (pauseLock) {
                    if (paused.get()) {
                        if (Logger2.enabled) {
                            Logger2.info("ImageLoader: Load image task is paused.");
                        }

                        try {
                            // Waits until resume() notifies; an interrupt while waiting is treated
                            // as a cancellation.
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            return true;
                        }

                        if (Logger2.enabled) {
                            Logger2.info("ImageLoader: Load image task is resumed.");
                        }
                    }
                }
            }

            // The stale check runs after any wait, since the view may have been rebound while the
            // task was paused.
            if (Logger2.enabled) {
                boolean result = isTargetStale();
                if (result) {
                    Logger2.info("ImageLoader: Load image task is canceled.");
                }
                return result;
            }
            return isTargetStale();
        }
    }

    /**
     * Target for the album's own artPath or cached file. It suppresses the base failure callback
     * and continues with loadAlbumFromFileOrFetch unless the view or callback has moved on.
     */
    private class AlbumFileFallbackTarget extends ImageTarget<Album> {

        private final boolean resize;
        private final Executor executor;

        AlbumFileFallbackTarget(LoadCallback callback, ImageView view, Album target,
                                boolean resize, boolean fade, Executor executor) {
            super(callback, view, target, fade);
            this.resize = resize;
            this.executor = executor;
        }

        @Override
        public void onBitmapFailed(Exception error, Drawable errorDrawable) {
            super.onBitmapFailed(error, errorDrawable);
            if (isStale()) {
                return;
            }

            // The constructor received allowNetwork as resize and searchOnline as fade, so both
            // flags pass unchanged to the next step.
            loadAlbumFromFileOrFetch(target, callback, viewRef == null ? null
                    : viewRef.get(), resize, fade, executor);
        }

        /**
         * Returning false keeps the base onBitmapFailed from reporting failure, since this target
         * still has a next step.
         */
        @Override
        public boolean allowsFallback() {
            return false;
        }
    }

    /**
     * Target for a url already stored on the album. Failure starts a fresh AlbumUrlTask,
     * re-evaluating canDownloadNow at that moment.
     */
    private class AlbumUrlFallbackTarget extends ImageTarget<Album> {

        private final boolean useFallback;
        private final Executor executor;

        AlbumUrlFallbackTarget(LoadCallback callback, ImageView view, Album target,
                               boolean useFallback, boolean enableAnimation, Executor executor) {
            super(callback, view, target, enableAnimation);
            this.useFallback = useFallback;
            this.executor = executor;
        }

        @Override
        public void onBitmapFailed(Exception error, Drawable errorDrawable) {
            super.onBitmapFailed(error, errorDrawable);
            if (isStale()) {
                return;
            }

            AsyncTask task = new AlbumUrlTask(target, callback, viewRef == null ? null
                    : viewRef.get(), canDownloadNow(true), useFallback, fade);
            task.executeOnExecutor(executor, new Void[0]);
        }

        @Override
        public boolean allowsFallback() {
            return false;
        }
    }

    /**
     * Target for a scanned or cached local file. Failure moves on to the url steps when album
     * downloads are allowed, without its own stale check, relying on the checks inside
     * loadAlbumFromUrlOrSearch.
     */
    private class AlbumFetchFallbackTarget extends ImageTarget<Album> {

        private final boolean resize;
        private final Executor executor;

        AlbumFetchFallbackTarget(LoadCallback callback, ImageView view, Album target,
                                 boolean resize, boolean fade, Executor executor) {
            super(callback, view, target, fade);
            this.resize = resize;
            this.executor = executor;
        }

        @Override
        public void onBitmapFailed(Exception error, Drawable errorDrawable) {
            super.onBitmapFailed(error, errorDrawable);
            if (isDownloadAllowed(true)) {
                loadAlbumFromUrlOrSearch(target, callback, viewRef == null ? null
                        : viewRef.get(), resize, fade, executor);
            } else if (callback != null && LoadCallback.tagOf(callback) == target) {
                callback.onLoadFailed();
            }
        }

        @Override
        public boolean allowsFallback() {
            return false;
        }
    }

    /**
     * Resolves an artist image url on a worker: remembered value first, then the providers when
     * fromFile is true, otherwise the database; any non-null result is remembered by name.
     */
    private class ArtistUrlTask extends BaseLoadTask<Artist> {

        private final boolean fromFile;
        private final boolean downloadOnWifi;
        private final boolean resizeFlag;

        ArtistUrlTask(Artist artist, LoadCallback callback, ImageView view, boolean fromFile,
                      boolean resizeFlag, boolean downloadOnWifi) {
            super(artist, callback, view);
            this.fromFile = fromFile;
            this.downloadOnWifi = downloadOnWifi;
            this.resizeFlag = resizeFlag;
        }

        @Override
        public String runInBackground(Void... voids) {
            if (isCancelled() || target == null) {
                return null;
            }
            if (TextUtils.isEmpty(target.name) || isCancelledOrPaused()) {
                return null;
            }

            // Another task may already have resolved this name; a remembered empty string is
            // returned as is and makes onPostExecute report failure.
            String url = artistUrls.get(target.name);
            if (url == null) {
                if (fromFile) {
                    for (ArtworkProvider source : artworkSources) {
                        url = source.getArtistImageUrl(target);
                        if (!TextUtils.isEmpty(url)) {
                            break;
                        }
                    }

                    // Stores a found url in the database only when it differs from the artist's
                    // current imageUrl.
                    if (contextRef.get() instanceof DatabaseHelperProvider
                            && !TextUtils.isEmpty(url) && !TextUtils.equals(url, target.imageUrl)) {
                        ImageDao.setArtistImage(((DatabaseHelperProvider)
                                contextRef.get()).getDatabaseHelper(), target, url);
                    }
                } else if (contextRef.get()
                        instanceof DatabaseHelperProvider) {
                    url = ImageDao.getArtistImage(((DatabaseHelperProvider) contextRef.get()).getDatabaseHelper(), target);
                }

                if (url != null) {
                    artistUrls.put(target.name, url);
                }
            }

            return url;
        }

        @Override
        public void onPostExecute(String result) {
            // Loads only a url different from the artist's current one. fromFile becomes
            // allowNetwork, resizeFlag the resize choice and downloadOnWifi the fade flag.
            if (!TextUtils.isEmpty(result) && (target.imageUrl == null || !TextUtils.equals(result, target.imageUrl))) {
                target.imageUrl = result;
                loadArtistUrlInto(result, callback, viewRef == null ? null
                        : viewRef.get(), fromFile, target, resizeFlag, downloadOnWifi);
            } else if (callback != null && target == LoadCallback.tagOf(callback)) {
                callback.onLoadFailed();
            }
        }
    }

    /**
     * Target for the artist's local image file; on failure it continues with loadArtistFetch when
     * artist downloads are allowed, otherwise it reports failure.
     */
    private class ArtistFetchFallbackTarget extends ImageTarget<Artist> {

        private final boolean resize;
        private final Executor executor;

        ArtistFetchFallbackTarget(LoadCallback callback, ImageView view, Artist target,
                                  boolean resize, boolean fade, Executor executor) {
            super(callback, view, target, fade);
            this.resize = resize;
            this.executor = executor;
        }

        @Override
        public void onBitmapFailed(Exception error, Drawable errorDrawable) {
            super.onBitmapFailed(error, errorDrawable);
            if (isStale()) {
                return;
            }

            if (isDownloadAllowed(false)) {
                loadArtistFetch(target, callback, viewRef == null ? null
                        : viewRef.get(), resize, fade, executor);
            } else if (callback != null && LoadCallback.tagOf(callback) == target) {
                callback.onLoadFailed();
            }
        }

        @Override
        public boolean allowsFallback() {
            return false;
        }
    }

    /**
     * Final target for a resolved album url: nothing follows it, so failure is reported here after
     * the stale check instead of in the base class.
     */
    private class AlbumCallbackTarget extends ImageTarget<Album> {

        AlbumCallbackTarget(LoadCallback callback, ImageView view, Album target, boolean fade) {
            super(callback, view, target, fade);
        }

        @Override
        public void onBitmapFailed(Exception error, Drawable errorDrawable) {
            super.onBitmapFailed(error, errorDrawable);
            if (isStale()) {
                return;
            }

            if (callback != null && LoadCallback.tagOf(callback) == target) {
                callback.onLoadFailed();
            }
        }

        @Override
        public boolean allowsFallback() {
            return false;
        }
    }

    /**
     * Target for a url already stored on the artist; failure re-resolves through a new
     * ArtistUrlTask using the current canDownloadNow result.
     */
    private class ArtistUrlFallbackTarget extends ImageTarget<Artist> {

        private final boolean resize;
        private final Executor executor;

        ArtistUrlFallbackTarget(LoadCallback callback, ImageView view, Artist target,
                                boolean resize, boolean fade, Executor executor) {
            super(callback, view, target, fade);
            this.resize = resize;
            this.executor = executor;
        }

        @Override
        public void onBitmapFailed(Exception error, Drawable errorDrawable) {
            super.onBitmapFailed(error, errorDrawable);
            if (isStale()) {
                return;
            }

            AsyncTask task = new ArtistUrlTask(target, callback, viewRef == null ? null : viewRef.get(),
                    canDownloadNow(false), resize, fade);
            task.executeOnExecutor(executor, new Void[0]);
        }

        @Override
        public boolean allowsFallback() {
            return false;
        }
    }

    /**
     * Caller-supplied result listener. Its tag holds the item the callback currently belongs to,
     * and results are delivered only while that item is identical to the one a load started for,
     * so reused callbacks ignore late results.
     */
    public abstract static class LoadCallback {
        private Object tag;

        /**
         * Static accessors let the loader read and set the private tag while subclasses can
         * neither see nor change it.
         */
        static void assignTag(LoadCallback callback, Object tag) {
            callback.setTag(tag);
        }

        static Object tagOf(LoadCallback callback) {
            return callback.getTag();
        }

        private Object getTag() {
            return tag;
        }

        private void setTag(Object tag) {
            this.tag = tag;
        }

        /**
         * Default success and failure handlers only log; subclasses override them to react.
         */
        public void onLoadSuccess(Bitmap bitmap) {
            if (Logger2.enabled) {
                Logger2.debug("Image Loaded Success: " + tag);
            }
        }

        public void onLoadFailed() {
            if (Logger2.enabled) {
                Logger2.debug("Image Loaded Failed: " + tag);
            }
        }
    }

    /**
     * Picasso target that delivers a bitmap to a weakly held view and to a callback, each only
     * while its tag still matches the item. The loader keeps it in targets so Picasso's weak
     * reference does not let it be collected mid-load.
     */
    private class ImageTarget<T> implements Target {
        final LoadCallback callback;
        final T target;
        final WeakReference<ImageView> viewRef;
        final boolean fade;

        ImageTarget(LoadCallback callback, ImageView view, T target, boolean fade) {
            this.callback = callback;
            this.target = target;
            if (view != null) {
                this.viewRef = new WeakReference<>(view);
            } else {
                this.viewRef = null;
            }

            this.fade = fade;

            // Cancels and removes the first pending target bound to the same view, so a recycled
            // view ends up with only the newest request.
            synchronized (targets) {
                if (view != null) {
                    for (Iterator<ImageTarget<?>> it = targets.iterator(); it.hasNext(); ) {
                        ImageTarget<?> prevTarget = it.next();
                        if (prevTarget.viewRef != null && prevTarget.viewRef.get() == view) {
                            if (Logger2.enabled) {
                                Logger2.debug("ImageLoader: Target is cancelled for ["
                                        + String.valueOf(target) + "] with size: " + targets.size());
                            }
                            imageLoader.cancelRequest(prevTarget);
                            it.remove();
                            break;
                        }
                    }
                }

                targets.add(this);
            }
        }

        /**
         * True only for targets with no further step; subclasses returning false take over failure
         * reporting in their own onBitmapFailed.
         */
        public boolean allowsFallback() {
            return true;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Removes itself first so the list holds only pending targets; removal matches by
            // identity through the equals override.
            synchronized (targets) {
                targets.remove(this);
            }

            if (Logger2.enabled) {
                if (target instanceof Album) {
                    Logger2.info("ImageLoader: Image loaded for album [{0}].", ((Album) target).title);
                } else if (target instanceof Artist) {
                    Logger2.info("ImageLoader: Image loaded for artist [{0}].", ((Artist) target).name);
                }
            }

            if (viewRef != null) {
                ImageView imageView = viewRef.get();
                if (imageView != null && target == imageView.getTag()) {
                    // Crossfades from the current drawable, or from transparent when there is
                    // none, to the new bitmap over 200 ms.
                    if (fade) {
                        Drawable source = imageView.getDrawable();
                        if (source == null) {
                            source = new ColorDrawable(Color.TRANSPARENT);
                        }
                        Drawable dest = new BitmapDrawable(imageView.getResources(), bitmap);
                        TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{
                                source, dest
                        });
                        imageView.setImageDrawable(drawable);
                        drawable.startTransition(200);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }

                    // With a view reference the callback is notified only inside the matching-view
                    // branch, so a collected or retagged view also silences the callback.
                    if (callback != null && target == LoadCallback.tagOf(callback)) {
                        callback.onLoadSuccess(bitmap);
                    }
                }
            } else if (callback != null && target == LoadCallback.tagOf(callback)) {
                callback.onLoadSuccess(bitmap);
            }
        }

        @Override
        public void onBitmapFailed(Exception error, Drawable errorDrawable) {
            synchronized (targets) {
                targets.remove(this);
            }

            // The base failure report fires only when allowsFallback() is true and the callback is
            // still on this item.
            if (allowsFallback() && callback != null && target == LoadCallback.tagOf(callback)) {
                callback.onLoadFailed();
            }

            if (Logger2.enabled) {
                if (target instanceof Album) {
                    Logger2.logError("ImageLoader: Image load failed for album [{0}].", error, ((Album) target).title);
                } else if (target instanceof Artist) {
                    Logger2.logError("ImageLoader: Image load failed for artist [{0}].", error, ((Artist) target).name);
                }
            }
        }

        /**
         * Nothing to do: the placeholder has already been set by setImageOrPlaceholder before the
         * request starts.
         */
        @Override
        public void onPrepareLoad(Drawable drawable) {
        }

        final boolean isStale() {
            return isStaleTarget(viewRef == null ? null : viewRef.get(), callback, target);
        }

        /**
         * Identity equality and hash, so list removal and Picasso's cancellation match only this
         * exact instance and never a target for an equal item.
         */
        @Override
        public boolean equals(Object o) {
            return o == this;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }
    }
}
