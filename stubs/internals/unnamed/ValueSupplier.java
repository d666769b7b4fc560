package unnamed;

// Stand-in for Play services' internal flag supplier type, as FeatureFlags6 names it; every
// Provider is one.
public interface ValueSupplier<T> {
    T get();
}
