// Stand-in for another tag library's Ogg checksum helper (not in jaudiotagger 3.0.1); members its callers use.
// Ogg's CRC-32: polynomial 0x04C11DB7, initial value 0, bits not reflected, no final XOR.
package unnamed;

public final class ChecksumUtil {
    private static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int bit = 0; bit < 8; bit++) {
                r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04C11DB7 : r << 1;
            }
            TABLE[i] = r;
        }
    }

    private ChecksumUtil() {
    }

    /** Returns the checksum of the whole array as an unsigned 32-bit value. */
    public static long compute(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc = (crc << 8) ^ TABLE[((crc >>> 24) ^ b) & 0xFF];
        }
        return crc & 0xFFFFFFFFL;
    }
}
