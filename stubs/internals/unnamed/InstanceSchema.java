// Stand-in for protobuf's package-private NewInstanceSchema; ProtoSchemas only names the type, so it has no members.
package unnamed;

public interface InstanceSchema {
}
