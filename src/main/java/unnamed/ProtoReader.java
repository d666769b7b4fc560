/*
 * Base for protobuf readers, with ZigZag decoding helpers and a factory that returns an
 * array-backed reader limited to the given length.
 */
package unnamed;

import com.google.protobuf.InvalidProtocolBufferException;

public abstract class ProtoReader {
  public ProtoReader() {}

  public static long decodeZigZag64(long n) {
    // ZigZag maps 0, 1, 2, 3 back to 0, -1, 1, -2: for n = 3, -(3 & 1) is -1 (all bits set) and 3
    // >>> 1 is 1, so the XOR gives -2.
    return (-(n & 1)) ^ (n >>> 1);
  }
  public static int decodeZigZag32(int n) {
    return (-(n & 1)) ^ (n >>> 1);
  }

  public static ProtoReader newInstance(
    byte[] buf, int off, int len, boolean complete) {
    ArrayProtoReader reader = new ArrayProtoReader(buf, off, len, false, null);
    try {
      reader.pushLimit(len);
      return reader;
    } catch (InvalidProtocolBufferException e) {
      // A failing pushLimit is rethrown unchecked, so callers of the factory handle no checked
      // exception.
      throw new IllegalArgumentException(e);
    }
  }

  public ProtoReader(ReaderToken unused) {
    this();
  }
}
