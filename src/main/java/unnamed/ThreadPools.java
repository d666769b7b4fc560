package unnamed;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executors background tasks run on: EXECUTOR for general work; HIGH_PRIORITY for artwork
 * the user is looking at now; ALBUM_POOL and ARTIST_POOL for list artwork, so album and artist
 * grids do not queue behind each other.
 */
public class ThreadPools {
    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    public static final ExecutorService HIGH_PRIORITY = Executors.newFixedThreadPool(2);

    public static final ExecutorService ALBUM_POOL = Executors.newFixedThreadPool(2);

    public static final ExecutorService ARTIST_POOL = Executors.newFixedThreadPool(2);
}
