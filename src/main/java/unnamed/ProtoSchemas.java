/*
 * Holds two shared schema instances. The lite one is always constructed; the full one is created
 * by reflection from a protobuf class when that class can be loaded.
 */
package unnamed;

import java.lang.reflect.Constructor;

public final class ProtoSchemas {
  public static final InstanceSchema FULL_SCHEMA = loadFullSchema();
  public static final InstanceSchema LITE_SCHEMA = new LiteInstanceSchema();

  public static InstanceSchema getFullSchema() {
    return FULL_SCHEMA;
  }

  public static InstanceSchema getLiteSchema() {
    return LITE_SCHEMA;
  }

  public static InstanceSchema loadFullSchema() {
    try {
      // Any exception here, for example when the class is not on the classpath, leaves FULL_SCHEMA
      // null, so getFullSchema can return null.
      Class<?> clazz = Class.forName("com.google.protobuf.NewInstanceSchemaFull");
      Constructor<?> ctor = clazz.getDeclaredConstructor();
      return (InstanceSchema) ctor.newInstance();
    } catch (Exception e) {
    }
    // The full schema is optional; without it there is none.
    return null;
  }
}
