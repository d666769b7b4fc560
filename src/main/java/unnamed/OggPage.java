package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jaudiotagger.audio.exceptions.CannotReadException;

/**
 * Represents a single Ogg page and provides reading capabilities.
 */
public class OggPage {
    public final OggHeader header;
    public final ByteBuffer data;

    /**
     * Creates an Ogg page.
     *
     * @param header the header
     * @param data   the data
     */
    public OggPage(OggHeader header, ByteBuffer data) {
        this.header = header;
        this.data = data;
        updateChecksum();
    }

    /**
     * Read an Ogg page.
     *
     * @param source the source buffer
     * @return an ogg page
     * @throws CannotReadException if the page header cannot be read
     */
    public static OggPage read(ByteBuffer source) throws CannotReadException {
        OggHeader header = OggHeader.read(source);

        ByteBuffer data = source.slice();
        ((Buffer) data).limit(header.getDataLength());
        OggUtil.skipBytes(source, header.getDataLength());

        return new OggPage(header, data);
    }

    public final void updateChecksum() {
        ByteBuffer buffer = ByteBuffer.allocate(getSize());
        write(buffer);
        //Set check sum (at offset 22) to zero as part of algorithm
        buffer.putInt(22, 0);
        //Set checksum
        int checksum = OggUtil.fixChecksum(ChecksumUtil.compute(buffer.array()));
        header.setChecksum(checksum);
    }

    /**
     * Returns the header.
     *
     * @return the header
     */
    public OggHeader getHeader() {
        return header;
    }

    /**
     * Sets the sequence number for this page.
     *
     * @param sequenceNumber the sequence number
     */
    public void setSequenceNumber(int sequenceNumber) {
        header.setSequenceNumber(sequenceNumber);
        updateChecksum();
    }

    /**
     * Returns the size of the page in bytes: segment table, 27 bytes of
     * fixed header fields and the page data.
     *
     * @return the page length in bytes
     */
    public int getSize() {
        return header.getSegmentTable().length
            + 27
            + header.getDataLength();
    }

    /**
     * Write the page to the target buffer.
     *
     * @param target the target buffer
     */
    public void write(ByteBuffer target) {
        header.write(target);
        target.put(data.duplicate());
    }
}
