/*
 * Abstract operations on protobuf unknown fields, where T is the stored unknown-field set and B
 * its builder. Implementations add varint and length-delimited entries to a builder, attach sets
 * or builders to messages, read and merge sets, serialize them in normal or MessageSet form,
 * report the matching sizes and make a message immutable.
 */
package unnamed;

import com.google.protobuf.ByteString;
public abstract class UnknownFieldSchema<T, B> {

  public abstract void addVarint(B unknownFields, int number, long value);

  public abstract void addLengthDelimited(B unknownFields, int number, ByteString value);

  public abstract B newBuilder();

  public abstract void setToMessage(Object message, T unknownFields);

  public abstract void setBuilderToMessage(Object message, B unknownFields);

  public abstract T getFromMessage(Object message);

  public abstract T merge(T destination, T source);

  public abstract void writeTo(T unknownFields, ProtoWriter writer);

  public abstract void writeAsMessageSetTo(T unknownFields, ProtoWriter writer);

  public abstract void makeImmutable(Object message);

  public abstract int getSerializedSizeAsMessageSet(T unknownFields);

  public abstract int getSerializedSize(T unknownFields);
}
