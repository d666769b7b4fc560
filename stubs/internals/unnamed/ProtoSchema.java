// Stand-in for protobuf's package-private Schema<T> (the per-message-class reader/writer); ProtoWriter and
// ProviderFactory only name the type, so it has no members.
package unnamed;

public interface ProtoSchema<T> {
}
