/*
 * LRU cache of Cast queue items keyed by integer id that records in its ItemQueue the key of each
 * entry pushed out by size pressure.
 */
package unnamed;

import android.util.LruCache;

import com.google.android.gms.cast.MediaQueueItem;

public final class QueueItemCache extends LruCache<Integer, MediaQueueItem> {
  public final ItemQueue owner;

  public QueueItemCache(ItemQueue owner, int maxSize) {
    super(maxSize);
    this.owner = owner;
  }

  @Override
  public final void entryRemoved(boolean evicted, Integer key, MediaQueueItem oldValue,
      MediaQueueItem newValue) {
    // Explicit remove or a put that replaces a value calls this with evicted false, so only
    // capacity evictions are recorded.
    if (evicted) {
      this.owner.evictedItemIds.add((Integer) key);
    }
  }
}
