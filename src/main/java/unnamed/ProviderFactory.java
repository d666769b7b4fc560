package unnamed;

/**
 * Supplies a ProtoSchema for a class, typed to that same class.
 */
public interface ProviderFactory {
    <T> ProtoSchema<T> provide(Class<T> clazz);
}
