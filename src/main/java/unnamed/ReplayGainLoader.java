/*
 * Reads ReplayGain album and track values from audio file tags with jaudiotagger and passes them
 * to one listener. Results are cached per file path in a concurrent map that the background tasks
 * share. preload reports cached paths at once and gathers the rest into one BatchLoadTask,
 * cancelling the previous batch. getGain answers from the cache, or starts a SingleLoadTask and
 * returns null, so results for misses arrive only through the listener. Album gain goes into downX
 * and track gain into downY of a GestureDownPoint.
 */
package unnamed;

import android.text.TextUtils;

import dall.studio.Dall.Player.model.Song;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractTagFrameBody;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTagField;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReplayGainLoader {
    public BatchLoadTask loadTask;
    /**
     * A concurrent map because background tasks write to it while callers read it. Keys are file
     * paths.
     */
    public final Map<String, GestureDownPoint> cache = new ConcurrentHashMap<>();
    /**
     * Holds a single listener, and setListener replaces any earlier one.
     */
    public GainListener listener;

    public interface GainListener {
        void onGainLoaded(String str, GestureDownPoint gain);
    }

    public static class BatchLoadTask extends BackgroundTask<Void, Object, Void> {
        public final ReplayGainLoader owner;
        public final List<String> paths;

        public BatchLoadTask(ReplayGainLoader loader, List<String> paths) {
            super(10);
            this.owner = loader;
            this.paths = paths;
        }

        @Override
        public Void runInBackground(Void... params) {
            // Checks for cancellation before each path, so a cancelled batch stops at the next
            // path. Empty paths are skipped.
            for (String path : this.paths) {
                if (isCancelled()) {
                    break;
                } else if (!TextUtils.isEmpty(path)) {
                    GestureDownPoint cached = this.owner.cache.get(path);
                    if (cached != null) {
                        // Sends the path and gain as a two-element array, which onProgressUpdate
                        // unpacks.
                        publishProgress(path, cached);
                    } else {
                        GestureDownPoint loaded = ReplayGainLoader.readReplayGain(path);
                        // readReplayGain returns null only for a file with no tag. Such paths are
                        // neither cached nor reported, while unreadable files still come back as a
                        // gain object.
                        if (loaded != null) {
                            this.owner.cache.put(path, loaded);
                            publishProgress(path, loaded);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Object... progress) {
            // Ignores any progress call that doesn't have exactly the path and gain pair that
            // runInBackground publishes.
            if (progress != null && progress.length == 2) {
                this.owner.notifyListener((String) progress[0], (GestureDownPoint) progress[1]);
            }
        }
    }

    public static class SingleLoadTask extends BackgroundTask<Void, Void, GestureDownPoint> {
        public final ReplayGainLoader owner;
        public final String path;

        public SingleLoadTask(ReplayGainLoader loader, String path) {
            super(9);
            this.owner = loader;
            this.path = path;
        }

        @Override
        public GestureDownPoint runInBackground(Void... params) {
            GestureDownPoint cached = owner.cache.get(path);
            if (cached != null) {
                return cached;
            }
            GestureDownPoint loaded = ReplayGainLoader.readReplayGain(path);
            // Caches only when both path and result are non-null, because ConcurrentHashMap
            // rejects null keys and values.
            if (!(path == null || loaded == null)) {
                owner.cache.put(path, loaded);
            }
            return loaded;
        }

        @Override
        public void onPostExecute(GestureDownPoint gain) {
            // Unlike the batch task, this notifies the listener even when the result is null, for
            // a file with no tag.
            owner.notifyListener(path, gain);
        }
    }

    /**
     * Removes every character except digits, dots and minus signs, then parses what is left. For
     * example, "-6.50 dB" becomes "-6.50", which parses to -6.5. Null or unparseable text, such as
     * "1.2-3", gives 0.
     */
    public static float parseGain(String raw) {
        float gain = 0.0f;
        try {
            gain = Float.parseFloat(raw.replaceAll("[^0-9.-]", ""));
        } catch (Exception e) {
        }
        return gain;
    }

    /**
     * An empty path returns a fresh, unfilled gain object rather than null. A file without a tag
     * returns null. Any read error is swallowed and returns whatever values were filled in before
     * the failure.
     */
    public static GestureDownPoint readReplayGain(String filePath) {
        GestureDownPoint gain = new GestureDownPoint();
        if (TextUtils.isEmpty(filePath)) {
            return gain;
        }
        try {
            Tag header = AudioFileIO.read(new File(filePath)).getTag();
            if (header == null) {
                return null;
            }
            // The generic field lookup runs first. The format-specific scans below can then
            // overwrite these values.
            if (header.hasField("REPLAYGAIN_ALBUM_GAIN")) {
                gain.downX = parseGain(header.getFirst("REPLAYGAIN_ALBUM_GAIN"));
            }
            if (header.hasField("REPLAYGAIN_TRACK_GAIN")) {
                gain.downY = parseGain(header.getFirst("REPLAYGAIN_TRACK_GAIN"));
            }
            // Vorbis comments are scanned by field id, ignoring case. When a key appears more than
            // once, the last matching field wins.
            if (header instanceof VorbisCommentTag) {
                Iterator<TagField> fields = ((VorbisCommentTag) header).getFields();
                while (fields.hasNext()) {
                    TagField field = (TagField) fields.next();
                    if (field instanceof VorbisCommentTagField) {
                        VorbisCommentTagField tagField = (VorbisCommentTagField) field;
                        if ("REPLAYGAIN_ALBUM_GAIN".equalsIgnoreCase(tagField.getId())) {
                            gain.downX = parseGain(tagField.getContent());
                        } else if ("REPLAYGAIN_TRACK_GAIN".equalsIgnoreCase(tagField.getId())) {
                            gain.downY = parseGain(tagField.getContent());
                        }
                    }
                }
            } else {
                // Other tag types are scanned for ID3v2 TXXX user-text frames. The frame's
                // Description is matched without regard to case, and the gain is read from its
                // Text.
                List<TagField> tagFields = header.getFields("TXXX");
                if (tagFields != null && tagFields.size() > 0) {
                    for (TagField tagField2 : tagFields) {
                        if (tagField2 instanceof AbstractID3v2Frame) {
                            AbstractTagFrameBody data = ((AbstractID3v2Frame) tagField2).getBody();
                            if (data != null) {
                                Object description = data.getObjectValue("Description");
                                Object text = data.getObjectValue("Text");
                                if (!(text == null || description == null)) {
                                    String strDescription = description.toString();
                                    if ("REPLAYGAIN_ALBUM_GAIN".equalsIgnoreCase(strDescription)) {
                                        gain.downX = parseGain(text.toString());
                                    } else if ("REPLAYGAIN_TRACK_GAIN".equalsIgnoreCase(strDescription)) {
                                        gain.downY = parseGain(text.toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (Logger2.enabled) {
                Logger2.debug("Replay gain obtained for " + filePath + ": album " + gain.downX + " track " + gain.downY);
            }
        } catch (Throwable th) {
        }
        return gain;
    }

    /**
     * Does nothing for a null or empty list. The previous batch is cancelled only when there is at
     * least one uncached path to load.
     */
    public void preload(List<Song> songs) {
        if (songs != null && !songs.isEmpty()) {
            List<String> paths = new ArrayList<>();
            for (Song song : songs) {
                String path = song.path;
                if (!TextUtils.isEmpty(path)) {
                    GestureDownPoint cached = this.cache.get(path);
                    if (cached != null) {
                        notifyListener(path, cached);
                    } else {
                        paths.add(path);
                    }
                }
            }
            if (!paths.isEmpty()) {
                if (this.loadTask != null) {
                    this.loadTask.cancel(true);
                }
                this.loadTask = new BatchLoadTask(this, paths);
                this.loadTask.executeOnExecutor(ThreadPools.EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * Cancels only the current batch. The field keeps the cancelled task, and any pending single
     * loads keep running.
     */
    public void cancelLoading() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
    }

    public void setListener(GainListener listener) {
        this.listener = listener;
    }

    public final void notifyListener(String path, GestureDownPoint gain) {
        if (this.listener != null) {
            this.listener.onGainLoaded(path, gain);
        }
    }

    /**
     * Returns null both for an empty path and for a cache miss. Each miss starts a new
     * SingleLoadTask, even if one for the same path is still pending.
     */
    public GestureDownPoint getGain(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        GestureDownPoint cached = this.cache.get(path);
        if (cached != null) {
            return cached;
        }
        new SingleLoadTask(this, path).executeOnExecutor(ThreadPools.EXECUTOR, new Void[0]);
        return null;
    }
}
