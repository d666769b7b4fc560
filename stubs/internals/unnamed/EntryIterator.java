// Stand-in for protobuf's package-private SmallSortedMap.EntryIterator (walks a SimpleMap's entries in key order);
// members MapEntrySet uses.
package unnamed;

import java.util.Iterator;
import java.util.Map;

public class EntryIterator<K extends Comparable<K>, V> implements Iterator<Map.Entry<K, V>> {
    private final Iterator<Map.Entry<K, V>> entries;

    /** The second argument is the marker of the library's synthetic constructor; callers pass null. */
    public EntryIterator(SimpleMap<K, V> map, Object unused) {
        entries = map.entrySet().iterator();
    }

    @Override
    public boolean hasNext() {
        return entries.hasNext();
    }

    @Override
    public Map.Entry<K, V> next() {
        return entries.next();
    }

    /** Removes the last returned entry from the map. */
    @Override
    public void remove() {
        entries.remove();
    }
}
