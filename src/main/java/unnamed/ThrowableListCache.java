/*
 * Maps throwables to per-throwable lists, keyed by ThrowableKey entries that can carry a reference
 * queue. Each lookup first drains that queue and removes the matching map entries. It then returns
 * the stored list or installs a new one.
 */
package unnamed;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public final class ThrowableListCache {

  public final ConcurrentHashMap<ThrowableKey, List<Throwable>> throwableListsByKey =
      new ConcurrentHashMap<>(16, 0.75f, 10);

  public final ReferenceQueue<Throwable> referenceQueue = new ReferenceQueue<>();

  public final List<Throwable> getThrowableList(Throwable t, boolean provideLock) {
    Reference<? extends Throwable> reference;
    while ((reference = referenceQueue.poll()) != null) {
      throwableListsByKey.remove(reference);
    }
    ThrowableKey key = new ThrowableKey(t, null);
    List<Throwable> throwableList = throwableListsByKey.get(key);

    if (throwableList != null) {
      return throwableList;
    }
    // Vector's methods are synchronized, so threads sharing one list can add to it without extra
    // locking.
    throwableList = new Vector<>(2);
    // putIfAbsent settles a race: if another thread stored a list between the get and this call,
    // that list is returned and the new Vector is discarded, so callers end up sharing the stored
    // list.
    List<Throwable> previous =
        throwableListsByKey.putIfAbsent(new ThrowableKey(t, referenceQueue), throwableList);
    return previous == null ? throwableList : previous;
  }
}
