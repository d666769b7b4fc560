// Stand-in for another tag library's Ogg page header (jaudiotagger 3.0.1's OggPageHeader cannot be changed or
// written); members its callers use. Layout per the Ogg format: "OggS", version, header type, granule position,
// serial number, page sequence number, CRC (offset 22), segment count and segment table; numbers little-endian.
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.jaudiotagger.audio.exceptions.CannotReadException;

public class OggHeader {
    private static final byte[] CAPTURE_PATTERN = "OggS".getBytes(StandardCharsets.US_ASCII);

    private final byte version;
    private final byte headerType;
    private final long granulePosition;
    private final int serialNumber;
    private int sequenceNumber;
    private int checksum;
    private final byte[] segmentTable;

    public OggHeader(byte version, byte headerType, long granulePosition, int serialNumber, int sequenceNumber,
            int checksum, byte[] segmentTable) {
        this.version = version;
        this.headerType = headerType;
        this.granulePosition = granulePosition;
        this.serialNumber = serialNumber;
        this.sequenceNumber = sequenceNumber;
        this.checksum = checksum;
        this.segmentTable = segmentTable;
    }

    /** Reads a page header at the source's position and leaves the position just after its segment table. */
    public static OggHeader read(ByteBuffer source) throws CannotReadException {
        ByteOrder order = source.order();
        source.order(ByteOrder.LITTLE_ENDIAN);
        try {
            byte[] pattern = new byte[CAPTURE_PATTERN.length];
            source.get(pattern);
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i] != CAPTURE_PATTERN[i]) {
                    throw new CannotReadException("Ogg page does not start with OggS");
                }
            }
            byte version = source.get();
            byte headerType = source.get();
            long granulePosition = source.getLong();
            int serialNumber = source.getInt();
            int sequenceNumber = source.getInt();
            int checksum = source.getInt();
            byte[] segmentTable = new byte[source.get() & 0xFF];
            source.get(segmentTable);
            return new OggHeader(version, headerType, granulePosition, serialNumber, sequenceNumber, checksum,
                    segmentTable);
        } finally {
            source.order(order);
        }
    }

    /** Length of the page data: the sum of the segment table's lacing values. */
    public int getDataLength() {
        int length = 0;
        for (byte segment : segmentTable) {
            length += segment & 0xFF;
        }
        return length;
    }

    public byte[] getSegmentTable() {
        return segmentTable;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /** Writes the header (27 bytes and the segment table) at the target's position. */
    public void write(ByteBuffer target) {
        ByteOrder order = target.order();
        target.order(ByteOrder.LITTLE_ENDIAN);
        target.put(CAPTURE_PATTERN);
        target.put(version);
        target.put(headerType);
        target.putLong(granulePosition);
        target.putInt(serialNumber);
        target.putInt(sequenceNumber);
        target.putInt(checksum);
        target.put((byte) segmentTable.length);
        target.put(segmentTable);
        target.order(order);
    }
}
