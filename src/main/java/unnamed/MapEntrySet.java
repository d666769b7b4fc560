/*
 * Presents a SimpleMap as a live set of Map.Entry objects: size, clear, add and remove all go
 * straight to the backing map, and iteration is delegated to an EntryIterator over it.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;

public class MapEntrySet extends AbstractSet {
    public final SimpleMap map;

    public MapEntrySet(SimpleMap simplemap) {
        map = simplemap;
    }

    @Override
    public boolean add(Object obj) {
        // An entry already present with an equal value returns false and leaves the map unchanged;
        // otherwise the key, which must be Comparable, is put with the new value, replacing any
        // old one.
        java.util.Map.Entry entry = (java.util.Map.Entry) obj;
        if (!contains(entry)) {
            map.put((Comparable) entry.getKey(), entry.getValue());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean contains(Object obj) {
        java.util.Map.Entry entry = (java.util.Map.Entry) obj;
        Object obj1 = map.get(entry.getKey());
        Object obj2 = entry.getValue();
        // Membership means the map's value for the key equals the entry's value, with two nulls
        // counting as equal.
        return obj1 == obj2 || obj1 != null && obj1.equals(obj2);
    }

    @Override
    public Iterator iterator() {
        return new EntryIterator(map, null);
    }

    @Override
    public boolean remove(Object obj) {
        java.util.Map.Entry entry = (java.util.Map.Entry) obj;
        if (contains(entry)) {
            map.remove(entry.getKey());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int size() {
        return map.size();
    }

}
