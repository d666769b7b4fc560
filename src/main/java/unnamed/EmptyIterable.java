/*
 * Iterable whose iterator call returns the shared EmptyIterator.instance() each time rather than
 * creating a new iterator.
 */
package unnamed;

import java.util.Iterator;

public final class EmptyIterable implements Iterable<Object> {
  @Override
  public final Iterator<Object> iterator() {
    return EmptyIterator.instance();
  }
}
