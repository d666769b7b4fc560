// Stand-in for protobuf's package-private NewInstanceSchemaLite; ProtoSchemas only creates it.
package unnamed;

public class LiteInstanceSchema implements InstanceSchema {
}
