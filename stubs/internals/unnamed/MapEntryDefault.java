// Stand-in for protobuf's package-private MapEntryLite.Metadata (the wire types of a map field's key and value);
// members its callers use.
package unnamed;

import com.google.protobuf.WireFormat;

public class MapEntryDefault<K, V> {
    public final WireFormat.FieldType keyType;
    public final WireFormat.FieldType valueType;

    public MapEntryDefault(WireFormat.FieldType keyType, WireFormat.FieldType valueType) {
        this.keyType = keyType;
        this.valueType = valueType;
    }
}
