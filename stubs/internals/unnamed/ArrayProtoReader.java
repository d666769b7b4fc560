// Stand-in for protobuf's package-private CodedInputStream.ArrayDecoder (a reader over a byte array); members
// ProtoReader uses.
package unnamed;

import com.google.protobuf.InvalidProtocolBufferException;

public final class ArrayProtoReader extends ProtoReader {
    private final byte[] buffer;
    private int pos;
    private int limit;

    /** immutable says whether the caller will leave the buffer unchanged; this reader never writes to it. */
    public ArrayProtoReader(byte[] buffer, int offset, int length, boolean immutable, ReaderToken unused) {
        super(unused);
        this.buffer = buffer;
        this.pos = offset;
        this.limit = offset + length;
    }

    /**
     * Limits reading to the next byteLimit bytes from the current position and returns the previous limit. A
     * negative count, or one that runs past the current limit, is rejected.
     */
    public int pushLimit(int byteLimit) throws InvalidProtocolBufferException {
        if (byteLimit < 0) {
            throw new InvalidProtocolBufferException("Negative size: " + byteLimit);
        }
        int newLimit = pos + byteLimit;
        if (newLimit > limit || newLimit > buffer.length) {
            throw new InvalidProtocolBufferException("Limit " + byteLimit + " runs past the end of the input");
        }
        int oldLimit = limit;
        limit = newLimit;
        return oldLimit;
    }
}
