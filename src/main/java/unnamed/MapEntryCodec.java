package unnamed;

import com.google.protobuf.CodedOutputStream;

/**
 * Helper class that sizes and writes a map entry as a key field (1) and a value field (2).
 */
public final class MapEntryCodec<K, V> {

    /**
     * The key is always field 1 and the value field 2. writeEntry and computeEntrySize must use
     * the same numbers and types, or the computed size won't match the bytes written.
     */
    public static <K, V> void writeEntry(CodedOutputStream output, MapEntryDefault<K, V> metadata, K key, V value) {
        ProtoUtils.writeField(output, metadata.keyType, 1, key);
        ProtoUtils.writeField(output, metadata.valueType, 2, value);
    }

    public static <K, V> int computeEntrySize(MapEntryDefault<K, V> metadata, K key, V value) {
        return ProtoUtils.computeFieldSize(metadata.keyType, 1, key)
                + ProtoUtils.computeFieldSize(metadata.valueType, 2, value);
    }
}
