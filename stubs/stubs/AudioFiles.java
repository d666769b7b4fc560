/*
 * Test data, not app code: writes short audio files that tests and the start harness use in place of a user's music
 * folder. WAV files are plain 16-bit PCM; MP3 files are a run of silent MPEG-1 Layer III frames. Both are then tagged
 * with jaudiotagger, the library the app itself reads and writes tags with. M4A files are an MPEG-4 audio container
 * (ftyp, moov with one AAC track, mdat) holding placeholder AAC frames.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.audio.mp3.MP3File;

public final class AudioFiles {

    private static final int WAV_RATE = 8000;

    private AudioFiles() {
    }

    /** Tags for one file, in the order given; null values are left out. */
    public static Map<FieldKey, String> tags(final String title, final String artist, final String album,
            final String genre, final int track) {
        final Map<FieldKey, String> tags = new LinkedHashMap<>();
        put(tags, FieldKey.TITLE, title);
        put(tags, FieldKey.ARTIST, artist);
        put(tags, FieldKey.ALBUM, album);
        put(tags, FieldKey.GENRE, genre);
        if (track > 0) {
            tags.put(FieldKey.TRACK, Integer.toString(track));
        }
        return tags;
    }

    private static void put(final Map<FieldKey, String> tags, final FieldKey key, final String value) {
        if (value != null) {
            tags.put(key, value);
        }
    }

    /** A tagged WAV file of the given length. */
    public static File wav(final File dir, final String name, final int millis, final String title,
            final String artist, final String album, final String genre, final int track) throws Exception {
        return write(new File(dir, name.endsWith(".wav") ? name : name + ".wav"), millis,
                tags(title, artist, album, genre, track));
    }

    /** A tagged MP3 file of the given length. */
    public static File mp3(final File dir, final String name, final int millis, final String title,
            final String artist, final String album, final String genre, final int track) throws Exception {
        return write(new File(dir, name.endsWith(".mp3") ? name : name + ".mp3"), millis,
                tags(title, artist, album, genre, track));
    }

    /** A tagged M4A file of the given length. */
    public static File m4a(final File dir, final String name, final int millis, final String title,
            final String artist, final String album, final String genre, final int track) throws Exception {
        return write(new File(dir, name.endsWith(".m4a") ? name : name + ".m4a"), millis,
                tags(title, artist, album, genre, track));
    }

    /**
     * Writes the audio for the file's extension (.wav, .mp3 or .m4a), then the tags (any jaudiotagger FieldKey, e.g.
     * ALBUM_ARTIST, YEAR, DISC_NO, COMPOSER).
     */
    public static File write(final File file, final int millis, final Map<FieldKey, String> tags) throws Exception {
        quietLogs();
        final File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        final String lower = file.getName().toLowerCase();
        try (OutputStream out = new FileOutputStream(file)) {
            if (lower.endsWith(".wav")) {
                out.write(wavBytes(millis));
            } else if (lower.endsWith(".mp3")) {
                out.write(mp3Bytes(millis));
            } else if (lower.endsWith(".m4a")) {
                out.write(m4aBytes(millis));
            } else {
                throw new IllegalArgumentException("only .wav, .mp3 and .m4a: " + file);
            }
        }
        if (tags != null && !tags.isEmpty()) {
            final AudioFile audio = AudioFileIO.read(file);
            final Tag tag;
            if (audio instanceof MP3File) {
                tag = new ID3v24Tag();
                audio.setTag(tag);
            } else {
                tag = audio.getTagOrCreateAndSetDefault();
            }
            for (final Map.Entry<FieldKey, String> e : tags.entrySet()) {
                tag.setField(e.getKey(), e.getValue());
            }
            audio.commit();
        }
        return file;
    }

    /** jaudiotagger logs normal reads and writes as INFO and SEVERE; keep test output readable. */
    public static void quietLogs() {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        TagOptionSingleton.getInstance().setWriteMp3GenresAsText(true);
    }

    /** 8 kHz mono 16-bit PCM with a quiet 440 Hz tone. */
    static byte[] wavBytes(final int millis) {
        final int samples = (int) ((long) WAV_RATE * millis / 1000);
        final int dataLen = samples * 2;
        final ByteArrayOutputStream b = new ByteArrayOutputStream(44 + dataLen);
        ascii(b, "RIFF");
        le32(b, 36 + dataLen);
        ascii(b, "WAVE");
        ascii(b, "fmt ");
        le32(b, 16);
        le16(b, 1); // PCM
        le16(b, 1); // mono
        le32(b, WAV_RATE);
        le32(b, WAV_RATE * 2); // byte rate
        le16(b, 2); // block align
        le16(b, 16); // bits per sample
        ascii(b, "data");
        le32(b, dataLen);
        for (int i = 0; i < samples; i++) {
            le16(b, (int) (Math.sin(2 * Math.PI * 440 * i / WAV_RATE) * 2000));
        }
        return b.toByteArray();
    }

    /**
     * MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono, no padding: 417-byte frames of 1152 samples (26.12 ms each),
     * payload zero (silence).
     */
    static byte[] mp3Bytes(final int millis) {
        final int frames = Math.max(2, (int) Math.ceil(millis / (1152 * 1000.0 / 44100)));
        final int frameLen = 417;
        final byte[] out = new byte[frames * frameLen];
        for (int f = 0; f < frames; f++) {
            final int o = f * frameLen;
            out[o] = (byte) 0xFF;
            out[o + 1] = (byte) 0xFB; // sync, MPEG-1, Layer III, no CRC
            out[o + 2] = (byte) 0x90; // 128 kbit/s, 44.1 kHz, no padding
            out[o + 3] = (byte) 0xC4; // mono
        }
        return out;
    }

    /**
     * MPEG-4 audio, one AAC-LC track (44.1 kHz, mono) of 1024-sample frames: ftyp, moov (mvhd, trak with tkhd and
     * mdia: mdhd, hdlr "soun", minf: smhd, dinf, stbl: stsd/mp4a/esds, stts, stsc, stsz, stco), mdat.
     */
    static byte[] m4aBytes(final int millis) {
        final int rate = 44100;
        final int frameSize = 6;
        final int frames = Math.max(1, (int) Math.ceil(millis / 1000.0 * rate / 1024));
        final long samples = frames * 1024L;
        final int duration = (int) (samples * 1000 / rate);
        final byte[] ftyp = box("ftyp", ascii("M4A "), ints(0), ascii("M4A mp42isom"));
        final byte[] matrix = ints(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000);
        final byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, duration, 0x00010000), bytes(1, 0, 0, 0), ints(0, 0),
                matrix, ints(0, 0, 0, 0, 0, 0), ints(2));
        final byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, duration, 0, 0), bytes(0, 0, 0, 0, 1, 0, 0, 0), matrix,
                ints(0, 0));
        final byte[] mdhd = box("mdhd", ints(0, 0, 0, rate, (int) samples), bytes(0x55, 0xC4, 0, 0)); // "und"
        final byte[] hdlr = box("hdlr", ints(0, 0), ascii("soun"), ints(0, 0, 0), ascii("SoundHandler\0"));
        final byte[] smhd = box("smhd", ints(0), bytes(0, 0, 0, 0));
        final byte[] dinf = box("dinf", box("dref", ints(0, 1), box("url ", ints(1))));
        final byte[] config = bytes(0x12, 0x08); // AudioSpecificConfig: AAC LC, 44.1 kHz, mono
        final byte[] specific = concat(bytes(0x05, config.length), config);
        final byte[] decoder = concat(bytes(0x04, 13 + specific.length, 0x40, 0x15, 0, 0x01, 0x00),
                ints(128000, 128000), specific);
        final byte[] sl = bytes(0x06, 1, 0x02);
        final byte[] es = concat(bytes(0x03, 3 + decoder.length + sl.length, 0, 1, 0), decoder, sl);
        final byte[] mp4a = box("mp4a", bytes(0, 0, 0, 0, 0, 0, 0, 1), ints(0, 0), bytes(0, 1, 0, 16, 0, 0, 0, 0),
                ints(rate << 16), box("esds", ints(0), es));
        final byte[] stsd = box("stsd", ints(0, 1), mp4a);
        final byte[] stts = box("stts", ints(0, 1, frames, 1024));
        final byte[] stsc = box("stsc", ints(0, 1, 1, frames, 1));
        final byte[] stsz = box("stsz", ints(0, frameSize, frames));
        // stco holds the offset of the first frame, just after the mdat header that follows moov.
        final int moovLength = moov(mvhd, tkhd, mdhd, hdlr, smhd, dinf, stsd, stts, stsc, stsz, 0).length;
        final byte[] moov = moov(mvhd, tkhd, mdhd, hdlr, smhd, dinf, stsd, stts, stsc, stsz,
                ftyp.length + moovLength + 8);
        final byte[] payload = new byte[frames * frameSize];
        for (int f = 0; f < frames; f++) {
            System.arraycopy(bytes(0x21, 0x10, 0x04, 0x60, 0x8C, 0x1C), 0, payload, f * frameSize, frameSize);
        }
        return concat(ftyp, moov, box("mdat", payload));
    }

    private static byte[] moov(final byte[] mvhd, final byte[] tkhd, final byte[] mdhd, final byte[] hdlr,
            final byte[] smhd, final byte[] dinf, final byte[] stsd, final byte[] stts, final byte[] stsc,
            final byte[] stsz, final int dataOffset) {
        final byte[] stbl = box("stbl", stsd, stts, stsc, stsz, box("stco", ints(0, 1, dataOffset)));
        final byte[] mdia = box("mdia", mdhd, hdlr, box("minf", smhd, dinf, stbl));
        return box("moov", mvhd, box("trak", tkhd, mdia));
    }

    private static byte[] box(final String type, final byte[]... parts) {
        int length = 8;
        for (final byte[] p : parts) {
            length += p.length;
        }
        return concat(ints(length), ascii(type), concat(parts));
    }

    private static byte[] ints(final int... values) {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (final int v : values) {
            b.write(v >>> 24);
            b.write(v >>> 16);
            b.write(v >>> 8);
            b.write(v);
        }
        return b.toByteArray();
    }

    private static byte[] bytes(final int... values) {
        final byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static byte[] ascii(final String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(final byte[]... parts) {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (final byte[] p : parts) {
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }

    private static void ascii(final ByteArrayOutputStream b, final String s) {
        for (int i = 0; i < s.length(); i++) {
            b.write(s.charAt(i));
        }
    }

    private static void le16(final ByteArrayOutputStream b, final int v) {
        b.write(v & 0xFF);
        b.write((v >> 8) & 0xFF);
    }

    private static void le32(final ByteArrayOutputStream b, final int v) {
        le16(b, v & 0xFFFF);
        le16(b, (v >>> 16) & 0xFFFF);
    }
}
