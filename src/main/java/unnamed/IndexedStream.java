package unnamed;

/**
 * A ProtoList of Integer values that can be rebased by an offset.
 */
public interface IndexedStream extends ProtoList<Integer> {
  
  IndexedStream withOffset(int offset);
}
