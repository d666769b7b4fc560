/*
 * Stand-in for the device's media extractor behind android.media.MediaExtractor, as far as the app uses it: the
 * format of a file's audio track. Robolectric's ShadowMediaExtractor only knows tracks added by hand; this one reads a
 * file given by path, file: URI or content: URI (through its _data column) with jaudiotagger and adds its track as a
 * phone's extractor reports it: mime type (by file type), sample rate, channel count, bit rate, duration and, for
 * lossless files, bits per sample. A file jaudiotagger cannot read has no track. The rest is ShadowMediaExtractor.
 * Use it with {@code @Config(shadows = MediaExtractorShadow.class)}.
 */
package stubs;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaExtractor.class)
public class MediaExtractorShadow extends ShadowMediaExtractor {

    @Implementation
    @Override
    protected void setDataSource(final String path) {
        super.setDataSource(path);
        if (readTrack(DataSource.toDataSource(path), new File(path))) {
            super.setDataSource(path);
        }
    }

    @Implementation
    @Override
    protected void setDataSource(final Context context, final Uri uri, final Map<String, String> headers) {
        super.setDataSource(context, uri, headers);
        if (readTrack(DataSource.toDataSource(context, uri, headers), file(context, uri))) {
            super.setDataSource(context, uri, headers);
        }
    }

    /** Adds the file's track to a source that has none yet; true when added. */
    private boolean readTrack(final DataSource source, final File file) {
        if (getTrackCount() > 0 || file == null || !file.isFile()) {
            return false;
        }
        try {
            final AudioHeader header = AudioFileIO.read(file).getAudioHeader();
            final String name = file.getName().toLowerCase(Locale.ROOT);
            final String type = name.substring(name.lastIndexOf('.') + 1);
            final String mime = "mp3".equals(type) ? "audio/mpeg" : "wav".equals(type) ? "audio/raw"
                    : "m4a".equals(type) || "mp4".equals(type) || "aac".equals(type) ? "audio/mp4a-latm"
                    : "audio/" + type;
            final String channels = header.getChannels();
            final MediaFormat format = MediaFormat.createAudioFormat(mime, header.getSampleRateAsNumber(),
                    channels.matches("\\d+") ? Integer.parseInt(channels) : channels.startsWith("Mono") ? 1 : 2);
            format.setLong(MediaFormat.KEY_DURATION, (long) (header.getPreciseTrackLength() * 1000000));
            if (header.getBitRateAsNumber() > 0) {
                format.setInteger(MediaFormat.KEY_BIT_RATE, (int) header.getBitRateAsNumber() * 1000);
            }
            if (header.isLossless() && header.getBitsPerSample() > 0) {
                format.setInteger("bits-per-sample", header.getBitsPerSample());
            }
            addTrack(source, format, new byte[0]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static File file(final Context context, final Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        try (Cursor c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null,
                null, null)) {
            return c != null && c.moveToFirst() && c.getString(0) != null ? new File(c.getString(0)) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
