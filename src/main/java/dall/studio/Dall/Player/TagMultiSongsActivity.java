/*
 * Writes the same album, artist, year, genre, album artist and artwork values to a batch of audio
 * files through jaudiotagger, then asks the media scanner to re-index each written file. writeTags
 * blocks its thread until every file it wrote has been scanned, and only then reports failures.
 * collectCommonTags reads the same kind of file list to find the year, genre and album artist that
 * all the files share. writeTags and the MediaScannerConnection callbacks share the pending fields
 * below, all guarded by scanLock. The scanner is created and connected in setupContent, before any
 * write.
 */
package dall.studio.Dall.Player;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import dall.studio.Dall.Player.model.Song;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.TagException;

import org.jaudiotagger.tag.images.AndroidArtwork;
import unnamed.Logger2;
import unnamed.MediaStoreQueries;
import unnamed.LayoutIds;
import org.jaudiotagger.tag.FieldKey;
import unnamed.StorageUtils;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.audio.mp3.MP3File;
import androidx.collection.ArrayMap;
import unnamed.AppUtils;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;

/**
 * This activity is used to write tags to multiple songs
 */
public abstract class TagMultiSongsActivity extends TagImageActivity implements
        MediaScannerConnection.MediaScannerConnectionClient {


    /**
     * Created and connected in setupContent. writeTags scans through it directly once it is
     * connected, and otherwise queues paths for onMediaScannerConnected.
     */
    public MediaScannerConnection scanner;
    /**
     * Paths written while the scanner was not yet connected. onMediaScannerConnected submits each
     * of them.
     */
    public final List<String> pendingScanPaths = new ArrayList<>();
    /**
     * Album and artist from the latest writeTags call. onScanCompleted corrects the MediaStore row
     * to these values, and null means that field was not edited.
     */
    public String pendingAlbum;
    public String pendingArtist;
    /**
     * Written files whose scan has not completed yet. writeTags increments it per successful write
     * and onScanCompleted decrements it.
     */
    public int pendingScanCount = 0;
    /**
     * Becomes true only after writeTags has handled every path, so a count that reaches zero while
     * later files are still being written sends no notify.
     */
    public boolean allQueued = false;
    /**
     * Monitor for every scan bookkeeping field and for the wait/notify handshake between writeTags
     * and onScanCompleted.
     */
    public final Object scanLock = new Object();

    @Override
    public int getLayoutResId() {
        return LayoutIds.tag_image;
    }

    public final Map<String, String> collectCommonTags(List<String> paths) {
        String common_year = null;
        String common_genre = null;
        String common_albumartist = null;

        for (String path : paths) {
            String y = null;
            String g = null;
            String aa = null;
            try {
                // A file that cannot be read is swallowed by the catch below and contributes null
                // for all three fields.
                Tag tag = AudioFileIO.read(new File(path)).getTag();
                if (tag != null) {
                    y = tag.hasField(FieldKey.YEAR) ? tag.getFirst(FieldKey.YEAR) : null;
                    g = tag.hasField(FieldKey.GENRE) ? tag.getFirst(FieldKey.GENRE) : null;
                    aa = tag.hasField(FieldKey.ALBUM_ARTIST) ? tag.getFirst(FieldKey.ALBUM_ARTIST) : null;

                }
            } catch (Throwable e) {
                // ignore one case, but still continue with others
            }

            // null means not initialized yet, "" means the values differ
            if (common_year == null) {
                // While the running value is still null, the next file's value becomes the
                // candidate, so files without the field at the start of the list do not rule it
                // out. A null after a value was set does not match it and marks the field as
                // differing.
                common_year = y;
            } else if (!TextUtils.equals(common_year, y)) {
                common_year = "";
            }
            if (common_genre == null) {
                common_genre = g;
            } else if (!TextUtils.equals(common_genre, g)) {
                common_genre = "";
            }
            if (common_albumartist == null) {
                common_albumartist = aa;
            } else if (!TextUtils.equals(common_albumartist, aa)) {
                common_albumartist = "";
            }

            // Example: years "2001", "2001", "1999" leave common_year "" after the third file.
            // Once all three fields are "", no later file can make them common again.
            if ("".equals(common_year) && "".equals(common_genre) && "".equals(common_albumartist)) {
                // All values are not common, no need to continue
                break;
            }
        }

        // Fields never seen (null) or differing ("") are both left out, so an empty paths list or
        // fully differing files give an empty map.
        Map<String, String> result = new ArrayMap<>();
        if (!TextUtils.isEmpty(common_year)) {
            result.put("YEAR", common_year);
        }
        if (!TextUtils.isEmpty(common_genre)) {
            result.put("GENRE", common_genre);
        }
        if (!TextUtils.isEmpty(common_albumartist)) {
            result.put("ALBUM_ARTIST", common_albumartist);
        }

        return result;
    }


    /**
     * @return null if both commonValue and newValue are empty, otherwise newValue.
     */
    public final String pickCommonValue(String commonValue, String newValue) {
        // Example: ("Rock", "") returns "", which applyTagIfPresent would still write, while ("",
        // "") returns null and leaves the field alone.
        if (TextUtils.isEmpty(newValue) && TextUtils.isEmpty(commonValue)) {
            return null;
        }
        return newValue;
    }


    public final void applyTagIfPresent(Tag tag, FieldKey key, String value) {
        // Only null leaves the field as it is. An empty string is still passed to writeTag.
        if (value != null) {
            writeTag(tag, key, value);
        }
    }

    /**
     * A null value leaves that field unchanged. A null imageHolder leaves the artwork unchanged.
     * Failed files are collected, and once all scans are done they are reported in one
     * IllegalStateException.
     */
    public final void writeTags(final List<String> paths, final String album,
                             final String artist, final String date, final String genre,
                             final String albumartist, final ImageHolder imageHolder,
                             final AsyncTask asyncTask) {
        // Resets the bookkeeping from any earlier batch so the count and flags describe only this
        // call.
        pendingScanPaths.clear();
        pendingScanCount = 0;
        allQueued = false;
        pendingAlbum = album;
        pendingArtist = artist;
        final List<String> failedPaths = new ArrayList<>();
        Throwable error = null;
        boolean showKitkatWarning = false;
        boolean firstVolumeRequest = true;
        for (String path : paths) {
            // Cancellation returns before the wait and before reporting. Scans already started
            // still finish through onScanCompleted.
            if (asyncTask != null && asyncTask.isCancelled()) {
                return;
            }
            try {
                // Content URIs are turned into a file path. If that yields nothing, the URI string
                // itself is used as the path.
                if (path.contains("://")) {
                    Uri songUri = Uri.parse(path);
                    String truePath = AppUtils.getFilePath(this, songUri);
                    if (!TextUtils.isEmpty(truePath)) {
                        path = truePath;
                    }
                }

                // The write is wrapped in an AudioFileTask so that StorageUtils.tryWriteToVolume
                // can run the same process() again after a direct write fails.
                StorageUtils.AudioFileTask audioTask = new StorageUtils.AudioFileTask(path) {
                    @Override
                    public void process(File file) throws IOException, CannotReadException,
                            CannotWriteException, InvalidAudioFrameException,
                            ReadOnlyFileException, FieldDataInvalidException, TagException {
                        AudioFile audioFile = AudioFileIO.read(file);
                        Tag tag = audioFile.getTag();
                        if (tag == null) {
                            tag = audioFile.createDefaultTag();
                            audioFile.setTag(tag);
                        } else {
                            // For an MP3File whose existing tag is an ID3v1Tag, a fresh tag from createDefaultTag()
                            // replaces it before any field is set.
                            if ((audioFile instanceof MP3File) && (tag instanceof ID3v1Tag)) {
                                ((MP3File) audioFile).setID3v1Tag((ID3v1Tag) null);
                                tag = audioFile.createDefaultTag();
                                audioFile.setTag(tag);
                            }
                        }

                        applyTagIfPresent(tag, FieldKey.ALBUM, album);
                        applyTagIfPresent(tag, FieldKey.ARTIST, artist);
                        applyTagIfPresent(tag, FieldKey.YEAR, date);
                        applyTagIfPresent(tag, FieldKey.GENRE, genre);
                        applyTagIfPresent(tag, FieldKey.ALBUM_ARTIST, albumartist);

                        // A null imageHolder leaves the artwork alone. A holder with no bitmap
                        // only calls deleteArtworkField(). Otherwise it runs before the new PNG artwork is added.
                        if (imageHolder != null) {
                            if (imageHolder.bitmap == null) {
                                tag.deleteArtworkField();
                            } else {
                                tag.deleteArtworkField();
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality argument 100 has no effect on
                                // the bytes written.
                                imageHolder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                AndroidArtwork artworkInfo = new AndroidArtwork();
                                artworkInfo.setBinaryData(stream.toByteArray());
                                artworkInfo.setHeight(imageHolder.bitmap.getHeight());
                                artworkInfo.setWidth(imageHolder.bitmap.getWidth());
                                artworkInfo.setMimeType("image/png");
                                tag.setField(artworkInfo);
                            }
                        }

                        // Writes the changed tag to disk. A CannotWriteException from here is
                        // handled by the retry below.
                        audioFile.commit();
                    }
                };

                // Only CannotWriteException gets the volume retry. Every other exception goes
                // straight to the outer catch and marks the path as failed.
                try {
                    audioTask.process(new File(path));
                } catch (CannotWriteException writeExc) {
                    boolean writeSuccess = false;
                    // Below Lollipop there is no retry, so writeSuccess stays false and the
                    // original exception is rethrown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (firstVolumeRequest) {
                            // only the first failed write of this batch passes true
                            firstVolumeRequest = false;
                            writeSuccess = StorageUtils.tryWriteToVolume(this, audioTask, true);
                        } else {
                            writeSuccess = StorageUtils.tryWriteToVolume(this, audioTask, false);
                        }
                    }
                    if (!writeSuccess) {
                        throw writeExc;
                    }
                }

                // The count grows for queued paths too, so the final wait also covers files
                // scanned later from onMediaScannerConnected.
                synchronized (scanLock) {
                    pendingScanCount++;
                    if (scanner.isConnected()) {
                        scanner.scanFile(path, null);
                    } else {
                        pendingScanPaths.add(path);
                    }
                }
            } catch (Throwable e) {
                // On API 19, a failed file under the external storage path only sets the KitKat
                // warning. Other failures overwrite error, so only the last such Throwable is
                // kept.
                String extPath = AppUtils.getExternalStoragePath(this);
                if (Build.VERSION.SDK_INT == 19 && !TextUtils.isEmpty(extPath)
                        && path.startsWith(extPath)) {
                    showKitkatWarning = true;
                } else {
                    error = e;
                }
                failedPaths.add(path);

            }
        }
        // Wait for all scans to complete once all files have been queued
        synchronized (scanLock) {
            // Example: three files written and two scans done leaves the count at 1, and the wait
            // lasts until the third onScanCompleted. If every scan already finished, the count is
            // 0 and there is no wait.
            allQueued = true;
            if (pendingScanCount > 0) {
                try {
                    scanLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        if (!failedPaths.isEmpty()) {
            StringBuilder errorsMsg = new StringBuilder();
            if (showKitkatWarning) {
                errorsMsg.append(
                        "Error when saving tags to following files. External SD card is not writable on Android KitKat(4.4) due to system limitation. \n\n");
            } else {
                errorsMsg.append("Error when saving tags to following files: \n\n");
            }

            for (String path : failedPaths) {
                errorsMsg.append(path).append("\n");
            }
            String result = errorsMsg.toString();
            // The log entry and the appended cause appear only when a non-KitKat failure occurred.
            if (error != null) {
                Logger2.logError(new IOException(result, error));

                if (error.getMessage() != null) {
                    result += "\nCaused by: " + error.getMessage();
                }
            }

            // Thrown after the scans have been awaited, so the files that succeeded are still
            // re-indexed.
            throw new IllegalStateException(result);
        }
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);
        // The connection is asynchronous, so onMediaScannerConnected is called later. writeTags
        // queues paths until then.
        scanner = new MediaScannerConnection(this, this);
        scanner.connect();
    }

    @Override
    public void onDestroy() {
        if (scanner != null) {
            scanner.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public final void onMediaScannerConnected() {
        synchronized (scanLock) {
            // Submits the paths written before the connection existed. Their count was already
            // added in writeTags.
            if (scanner.isConnected() && !pendingScanPaths.isEmpty()) {
                for (int i = 0; i < pendingScanPaths.size(); i++) {
                    scanner.scanFile(pendingScanPaths.get(i), null);
                }
            }
        }
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        synchronized (scanLock) {
            pendingScanCount--;
            Song song = MediaStoreQueries.getSongByPath(getContentResolver(), path);
            if (song != null) {
                boolean needUpdate = false;
                if (pendingAlbum != null && !pendingAlbum.equals(song.album)) {
                    needUpdate = true;
                }
                if (pendingArtist != null && !pendingArtist.equals(song.artist)) {
                    needUpdate = true;
                }
                if (needUpdate) {
                    MediaStoreQueries.updateSongMetadata(getContentResolver(), song.id, null, pendingAlbum,
                            pendingArtist);
                }
            }
            // Wakes writeTags only when the whole batch has been queued and the last outstanding
            // scan has finished.
            if (pendingScanCount == 0 && allQueued) {
                scanLock.notify();
            }
        }
    }

}
