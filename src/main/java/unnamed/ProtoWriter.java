/*
 * Declares a field-by-field protobuf encoder, where each write method takes the field number first
 * and then a value or list. List methods with a packed flag choose between one length-delimited
 * block and one tag per element, for numeric, bool and enum types. String, bytes and message lists
 * have no flag, because protobuf never packs length-delimited types. Messages and groups are
 * written with a ProtoSchema describing their layout. The group methods are deprecated, as groups
 * are in the protobuf format.
 */
package unnamed;

import com.google.protobuf.ByteString;
import java.util.List;
import java.util.Map;

public interface ProtoWriter {
    void writeFloat(int fieldNumber, float value);

    void writeBool(int fieldNumber, boolean value);

    void writeInt32(int fieldNumber, int value);

    /**
     * fixed32 always takes four bytes, so it is shorter than a varint only for large values.
     */
    void writeFixed32(int fieldNumber, int value);

    void writeMessageSetItem(int fieldNumber, Object value);

    @Deprecated
    void writeGroupList(int fieldNumber, List<?> list, ProtoSchema protoSchema);

    /**
     * sint types use ZigZag encoding, so -1 becomes 1 and takes one byte, whereas a negative int32
     * takes ten bytes.
     */
    void writeSInt32(int fieldNumber, int value);

    void writeMessage(int fieldNumber, Object value, ProtoSchema protoSchema);

    void writeBytes(int fieldNumber, ByteString byteString);

    void writeInt64(int fieldNumber, long value);

    <K, V> void writeMapEntries(int fieldNumber, MapEntryDefault<K, V> metadata, Map<K, V> map);

    void writeString(int fieldNumber, String value);

    void writeFixed64(int fieldNumber, long value);

    @Deprecated
    void writeGroup(int fieldNumber, Object value, ProtoSchema protoSchema);

    void writeMessageList(int fieldNumber, List<?> list, ProtoSchema protoSchema);

    int getFieldNumber();

    void writeInt64List(int fieldNumber, List<Long> list, boolean packed);

    void writeBoolList(int fieldNumber, List<Boolean> list, boolean packed);

    void writeSFixed32(int fieldNumber, int value);

    /**
     * Each start must be followed by the group's fields and an end call with the same field
     * number.
     */
    @Deprecated
    void writeStartGroup(int fieldNumber);

    void writeFixed64List(int fieldNumber, List<Long> list, boolean packed);

    @Deprecated
    void writeEndGroup(int fieldNumber);

    void writeSInt64(int fieldNumber, long value);

    void writeInt32List(int fieldNumber, List<Integer> list, boolean packed);

    void writeSInt64List(int fieldNumber, List<Long> list, boolean packed);

    void writeFixed32List(int fieldNumber, List<Integer> list, boolean packed);

    void writeSInt32List(int fieldNumber, List<Integer> list, boolean packed);

    void writeSFixed64(int fieldNumber, long value);

    void writeSFixed64List(int fieldNumber, List<Long> list, boolean packed);

    void writeDoubleList(int fieldNumber, List<Double> list, boolean packed);

    void writeBytesList(int fieldNumber, List<ByteString> list);

    void writeUInt64List(int fieldNumber, List<Long> list, boolean packed);

    void writeSFixed32List(int fieldNumber, List<Integer> list, boolean packed);

    void writeFloatList(int fieldNumber, List<Float> list, boolean packed);

    void writeUInt32List(int fieldNumber, List<Integer> list, boolean packed);

    void writeUInt32(int fieldNumber, int value);

    void writeEnumList(int fieldNumber, List<Integer> list, boolean packed);

    void writeStringList(int fieldNumber, List<String> list);

    void writeEnum(int fieldNumber, int value);

    void writeUInt64(int fieldNumber, long value);

    void writeDouble(int fieldNumber, double value);
}
