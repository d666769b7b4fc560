/*
 * Protobuf list of Integer values with one extra operation that returns a list for a given offset.
 */
package unnamed;

import com.google.protobuf.Internal;

public interface IndexedStream extends Internal.ProtobufList<Integer> {
  
  IndexedStream withOffset(int offset);
}
