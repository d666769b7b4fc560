/*
 * Helpers for writing files that sit on removable storage volumes through Storage Access Framework
 * tree URIs. tryWriteToPath and tryWriteToVolume look up the volume of a path, read a tree URI
 * stored in default SharedPreferences under "volume24:" plus the volume id or "volume:" plus the
 * volume id, and can ask the StorageHost context for access. While waiting for the host, they
 * block on the shared lock. copyAudioFileToVolume copies the file into the cache, lets an
 * AudioFileTask process it there, and then streams the result over the matching document in the
 * tree. migrateLegacySdUri runs first so that an older single "extSdUri" value is moved to the
 * per-volume key.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.TagException;

public class StorageUtils {
    /**
     * Shared by both write methods: the calling thread waits on this monitor after handing it to
     * requestVolumeAccess, and afterwards reads its cancelled flag.
     */
    public static final StorageHost.Lock lock = new StorageHost.Lock();

    /**
     * Returns true at once for any existing path, even a directory. The result of mkdirs is
     * ignored, so a parent that cannot be created shows up as a false result or an IOException
     * from createNewFile.
     */
    public static boolean ensureFileExists(File file) throws IOException {
        if (file == null) return false;
        if (file.exists()) return true;

        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        return file.createNewFile();
    }
    /**
     * Prefers external cache storage and falls back to internal cache when getExternalCacheDir
     * returns null.
     */
    public static File getCacheDirectory(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) cacheDir = context.getCacheDir();
        return cacheDir;
    }

    /**
     * Android Q and later get "rwt" so that the existing document is truncated before writing;
     * older releases use "w".
     */
    public static String getWriteMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "rwt" : "w";
    }

    /** Resolves a document file from a relative path */
    public static DocumentFile resolveDocumentFile(DocumentFile documentFile, String relativePath) {
        // A null directory also arrives here when findFile in a previous recursive step found no
        // match, so a missing segment ends the walk with null.
        if (documentFile == null || relativePath == null) return null;

        // Remove a leading '/'
        if (relativePath.startsWith("/")) relativePath = relativePath.substring(1);

        if (relativePath.length() == 0) {
            // This is the directory we are searching for, return it
            return documentFile;
        }

        // Try to find the substring of everything before the next '/'
        int index = relativePath.indexOf("/");
        // Example: "Music/a.mp3" splits into "Music" and "/a.mp3"; the next call strips the slash
        // and finds "a.mp3" directly.
        if (index == -1) {
            // Have not found '/', just find the document directly
            return documentFile.findFile(relativePath);
        }

        // Найти имя папки
        String dirName = relativePath.substring(0, index);
        DocumentFile directory = documentFile.findFile(dirName);
        // The substring keeps the leading '/', which the recursive call removes.
        String nextPath = relativePath.substring(index);
        return resolveDocumentFile(directory, nextPath);
    }
    /**
     * The old "extSdUri" key is removed whether or not the copy under "volume:" plus the id
     * happened, so a value whose volume cannot be found is dropped.
     */
    public static void migrateLegacySdUri(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String treeUri = prefs.getString("extSdUri", null);
        if (treeUri != null) {

            String extPath = AppUtils.getExternalStoragePath(context);
            if (extPath != null) {
                StorageVolumes.VolumeInfo volumeInfo = StorageVolumes.getVolumeByPath(context, extPath);
                String volumeId = (volumeInfo == null ? null : volumeInfo.id);
                if (volumeId != null) {
                    prefs.edit().putString("volume:" + volumeId, treeUri).apply();
                }
            }
            prefs.edit().remove("extSdUri").apply();
        }
    }

    /**
     * success stays null until a check runs, and only Boolean.TRUE yields true, so every failure,
     * exception or unmatched volume returns false. The "copy" is only a check that the document
     * resolved under the tree exists and canWrite.
     */
    public static boolean tryWriteToPath(Context context, String path, boolean askUser) {
        migrateLegacySdUri(context);

        StorageVolumes.VolumeInfo volumeInfo = StorageVolumes.getVolumeByPath(context, path);
        String volumeId = (volumeInfo == null ? null : volumeInfo.id);

        Boolean success = null;

        // Requires a non-empty volume id and a context that implements StorageHost, because the
        // host is asked for access and its URI is stored per volume id.
        if (!TextUtils.isEmpty(volumeId)
                && context instanceof StorageHost) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // On Android N and later, when canAccessVolume allows it, the "volume24:" key is used
            // and the user is asked at most once, with no retry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && StorageVolumes.canAccessVolume(context)) {
                try {
                    if (askUser) {
                        lock.cancelled = false;
                        // requestVolumeAccess is called while holding the monitor, and wait
                        // releases it, so this thread sleeps until the lock is notified; an
                        // interrupt also ends the wait.
                        synchronized (lock) {
                            ((StorageHost) context).requestVolumeAccess(lock, volumeId, true);
                            try {
                                lock.wait();
                            } catch (InterruptedException ignored) {}
                        }
                    }

                    String rootString = preferences.getString("volume24:" + volumeId, null);
                    if (rootString != null) {
                        if (copyFileToTree(context, path, rootString, volumeInfo.path)) {
                            success = true;
                        }
                    }
                } catch (Throwable error) {
                    Logger2.logError(error);
                }

            } else {
                if (askUser) {
                    try {
                        success = null;
                        // Loop trace: with no stored URI the host is asked; if cancelled the
                        // method returns false; the URI is reread and success set to false. A
                        // still-missing URI restarts the loop and asks again; a URI that fails the
                        // check leaves success false, which forces another request. The loop ends
                        // only on success, cancel or exception.
                        while (true) {
                            String rootString = preferences.getString("volume:" + volumeId, null);
                            if (rootString == null || Boolean.FALSE.equals(success)) {

                                lock.cancelled = false;
                                synchronized (lock) {
                                    ((StorageHost) context).requestVolumeAccess(lock, volumeId, false);
                                    try {
                                        lock.wait();
                                    } catch (InterruptedException ignored) {}
                                }
                                if (lock.cancelled) return false;
                                rootString = preferences.getString("volume:" + volumeId, null);
                                success = false;
                            }
                            if (rootString == null) continue;
                            success = copyFileToTree(context, path, rootString, volumeInfo.path);
                            if (success) break;
                        }

                    } catch (Throwable error) {
                        Logger2.logError(error);
                    }
                } else {
                    // Without askUser there is exactly one check of the stored URI and no prompt.
                    String rootString = preferences.getString("volume:" + volumeId, null);
                    if (rootString != null) {
                        try {
                            if (copyFileToTree(context, path, rootString, volumeInfo.path)) {
                                success = true;
                            }
                        } catch (Throwable error) {
                            Logger2.logError(error);
                        }
                    }
                }
            }
        }

        return Boolean.TRUE.equals(success);
    }
    /**
     * Same access flow as tryWriteToPath, but each attempt runs copyAudioFileToVolume, so in the
     * retry branch every failed attempt copies and processes the file again.
     */
    public static boolean tryWriteToVolume(Context context, AudioFileTask audioFileTask, boolean askUser) {
        migrateLegacySdUri(context);

        StorageVolumes.VolumeInfo volumeInfo = StorageVolumes.getVolumeByPath(context, audioFileTask.getPath());
        String volumeId = (volumeInfo == null ? null : volumeInfo.id);

        Boolean success = null;

        if (!TextUtils.isEmpty(volumeId)
                && context instanceof StorageHost) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Get volume SAF access
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && StorageVolumes.canAccessVolume(context)) {
                try {
                    if (askUser) {

                        // cancelled is reset before each request so that a cancel from an earlier
                        // request is not seen here.
                        lock.cancelled = false;
                        synchronized (lock) {
                            ((StorageHost) context).requestVolumeAccess(lock, volumeId, true);
                            try {
                                lock.wait();
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }


                    String rootString = preferences.getString("volume24:" + volumeId, null);
                    if (rootString != null) {
                        if (copyAudioFileToVolume(context, audioFileTask, rootString, volumeInfo.path)) {
                            success = true;
                        }
                    }
                } catch (Throwable error) {
                    Logger2.logError(error);
                }

            } else {

                if (askUser) {
                    try {
                        success = null;
                        while (true) {
                            String rootString = preferences.getString("volume:" + volumeId, null);
                            if (rootString == null
                                    || Boolean.FALSE.equals(success)) {


                                lock.cancelled = false;
                                synchronized (lock) {
                                    ((StorageHost) context).requestVolumeAccess(lock, volumeId, false);
                                    try {
                                        lock.wait();
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                                // Returning here skips the final result check, so a cancelled
                                // request always yields false.
                                if (lock.cancelled) return false;
                                rootString = preferences.getString("volume:" + volumeId, null);
                                success = false;
                            }
                            if (rootString == null) continue;


                            success = copyAudioFileToVolume(context, audioFileTask, rootString, volumeInfo.path);
                            if (success) break;
                        }

                    } catch (Throwable error) {
                        Logger2.logError(error);
                    }
                } else {
                    String rootString = preferences.getString("volume:" + volumeId, null);
                    if (rootString != null) {
                        try {
                            if (copyAudioFileToVolume(context, audioFileTask, rootString, volumeInfo.path)) {
                                success = true;
                            }
                        } catch (Throwable error) {
                            Logger2.logError(error);
                        }
                    }
                }

            }


        }

        return Boolean.TRUE.equals(success);
    }


                /**
                 * Precondition: the source's parent path must begin with rootPath; the substring
                 * cuts by length only and does not compare the prefix. Example: rootPath
                 * "/storage/sd" and source "/storage/sd/Music/a.mp3" give "/Music", which resolves
                 * to the Music document.
                 */
                public static boolean copyAudioFileToVolume(Context context, AudioFileTask audioFileTask,
                                              String rootString, String rootPath) throws IOException, CannotReadException,
                        CannotWriteException, InvalidAudioFrameException, ReadOnlyFileException, FieldDataInvalidException,
                        TagException {
                    if (TextUtils.isEmpty(rootPath)) return false;

                    // Save the file to local storage
                    String srcPathString = audioFileTask.getPath();
                    File srcFile = new File(srcPathString);
                    File destFile = new File(getCacheDirectory(context), srcFile.getName());
                    // process then works on the cache copy, so the source file on the volume is
                    // changed only through the document write below.
                    copyFile(srcFile, destFile);

                    // Update file
                    audioFileTask.process(destFile);

                    // Write to an external sd card
                    String parentRelative = srcFile.getParent().substring(rootPath.length());
                    Uri treeURI = Uri.parse(rootString);
                    DocumentFile rootFile = DocumentFile.fromTreeUri(context, treeURI);
                    if (rootFile != null) {
                        DocumentFile parentFile = resolveDocumentFile(rootFile, parentRelative);
                        if (parentFile != null) {
                            DocumentFile destDoc = null;
                            // Only an existing document with the same name is overwritten; nothing
                            // is created in the tree, so a missing target returns false.
                            if (srcFile.exists()) destDoc = parentFile.findFile(srcFile.getName());
                            if (destDoc != null) {
                                copyFileToDocument(context, destFile, destDoc);
                                // The cache copy is deleted only on this success path; every false
                                // return leaves it in the cache directory.
                                destFile.delete();
                                return true;
                            }
                        }
                    }
                    return false;
                }

                /**
                 * Example: "/storage/sd/Music/a.mp3" with rootPath "/storage/sd" resolves
                 * "/Music/a.mp3" under the tree root. The result is that document's canWrite
                 * value; no bytes are moved.
                 */
                public static boolean copyFileToTree(Context context, String srcPathString, String rootString, String rootPath) {
                    Uri treeURI = Uri.parse(rootString);
                    DocumentFile rootFile = DocumentFile.fromTreeUri(context, treeURI);
                    if (rootFile == null) return false;
                    if (TextUtils.isEmpty(rootPath)) return false;

                    String uriPathString = srcPathString.substring(rootPath.length());
                    DocumentFile destFile = resolveDocumentFile(rootFile, uriPathString);
                    if (destFile == null) return false;
                    return destFile.canWrite();
                }
                public static void copyFile(File srcFile, File destFile) throws IOException {
                    FileInputStream inputStream = null;
                    FileOutputStream outputStream = null;

                    FileChannel fromChannel = null;
                    FileChannel toChannel = null;

                    try {
                        // If the target cannot be created, the method throws before any stream is
                        // opened.
                        if (!destFile.exists()) {
                            if (!destFile.createNewFile()) {
                                throw new IOException("Target file does not exist and can not be created.");
                            }
                        }

                        inputStream = new FileInputStream(srcFile);
                        outputStream = new FileOutputStream(destFile);

                        fromChannel = inputStream.getChannel();
                        toChannel = outputStream.getChannel();

                        long size = fromChannel.size();
                        long from = 0;
                        // Transfers run in chunks of at most 32768 bytes: for a 70000-byte source
                        // that is 32768, 32768 and then 4464.
                        final long maxCountPerTransfer = 32768;
                        while (from < size) {
                            long count = maxCountPerTransfer < size - from ? maxCountPerTransfer : size - from;
                            long amount = toChannel.transferFrom(fromChannel, from, count);
                            // A zero-byte transfer ends the loop instead of spinning forever, so
                            // the target can end up shorter than the source without any error.
                            if (amount == 0) break;
                            from += amount;
                        }

                    } finally {
                        // Channels are closed before their streams; a failure while closing is
                        // swallowed and does not replace an exception from the copy.
                        closeQuietly(toChannel, outputStream, fromChannel, inputStream);
                    }
                }
                public static void copyFileToDocument(Context context, File srcFile, DocumentFile destFile) throws IOException {
                    FileInputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {
                        // getWriteMode picks truncating "rwt" where available, so a shorter new
                        // file does not leave old trailing bytes.
                        outputStream = context.getContentResolver().openOutputStream(destFile.getUri(), getWriteMode());
                        if (outputStream != null) {
                            inputStream = new FileInputStream(srcFile);

                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, read);
                            }
                            // Closing here lets a failed final flush surface as an IOException;
                            // the quiet close in finally then only covers the error paths.
                            outputStream.close();
                        } else {
                            throw new IOException("Have not opened output stream from document file.");
                        }

                    } finally {
                        closeQuietly(inputStream, outputStream);
                    }
                }
                /**
                 * Closes in argument order, skips nulls, and ignores IOException so that every
                 * resource is tried.
                 */
                public static void closeQuietly(Closeable... closables) {
                    for (Closeable closeable : closables) {
                        if (closeable != null) {
                            try {
                                closeable.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                /**
                 * Holds the path of the file on the volume; process receives the cache copy and
                 * must finish its changes before it returns, because the copy is written out right
                 * after.
                 */
                public static abstract class AudioFileTask {
                    public final String path;

                    public AudioFileTask(String path) {
                        this.path = path;
                    }

                    public final String getPath() {
                        return path;
                    }

                    public abstract void process(File file) throws IOException, CannotReadException, CannotWriteException, InvalidAudioFrameException, ReadOnlyFileException, FieldDataInvalidException, TagException;
                }





}
