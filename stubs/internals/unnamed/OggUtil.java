// Stand-in for another tag library's Ogg buffer helpers (not in jaudiotagger 3.0.1); members its callers use.
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class OggUtil {
    private OggUtil() {
    }

    /** Moves the buffer's position forward by count bytes. */
    public static void skipBytes(ByteBuffer buffer, int count) {
        ((Buffer) buffer).position(buffer.position() + count);
    }

    /** Fits an unsigned 32-bit checksum, as ChecksumUtil returns it, into the int an Ogg header stores. */
    public static int fixChecksum(long checksum) {
        return (int) (checksum & 0xFFFFFFFFL);
    }
}
