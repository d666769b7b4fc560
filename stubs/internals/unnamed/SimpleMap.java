// Stand-in for protobuf's package-private SmallSortedMap (a map kept in key order); MapEntrySet uses put, get,
// remove, clear and size, and EntryIterator walks its entries.
package unnamed;

import java.util.TreeMap;

public class SimpleMap<K extends Comparable<K>, V> extends TreeMap<K, V> {
}
