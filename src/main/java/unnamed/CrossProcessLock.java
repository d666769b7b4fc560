package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Represents a file lock across process boundary which can be acquired or released.
 */
public class CrossProcessLock {
    /**
     * Logging tag used for acquire and release failures.
     */
    private static final String TAG = "CrossProcessLock";
    public final FileLock lock;
    public final FileChannel channel;

    public CrossProcessLock(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    /**
     * Creates a cross process mutex lock with the file identified by lockName, then acquires it.
     *
     * @return null if it cannot acquire the lock successfully.
     */
    public static CrossProcessLock acquire(Context applicationContext, String lockName) {
        FileChannel channel = null;
        FileLock lock = null;
        try {
            File lockFile = new File(applicationContext.getFilesDir(), lockName);
            // "rw" creates the lock file if it does not exist. A channel opened read-only could
            // not take the exclusive lock below.
            channel = new RandomAccessFile(lockFile, "rw").getChannel();
            // FileLock will block until it can acquire the lock.
            lock = channel.lock();
            return new CrossProcessLock(channel, lock);
        } catch (IOException | Error ex) {
            // Failures are logged rather than thrown, so callers must check for a null return.
            Log.e(TAG, "encountered error while creating and acquiring the lock, ignoring", ex);
        }
        // Release whatever was acquired before the failure.
        if (lock != null) {
            // This cleanup runs only after a failure. Its own errors are dropped so that null is
            // still returned.
            try {
                lock.release();
            } catch (IOException ignored) {
                // Ignored.
            }
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
                // Ignored.
            }
        }
        return null;
    }

    /**
     * The lock stays held, blocking acquire in other processes, until this runs.
     */
    public void release() {
        try {
            // Release the lock then channel.
            lock.release();
            channel.close();
        } catch (IOException ex) {
            Log.e(TAG, "encountered error while releasing, ignoring", ex);
        }
    }
}
