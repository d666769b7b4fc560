package unnamed;

// Stand-in for Play services' internal flag supplier type, as FeatureFlagHolder names it; every
// Provider is one.
public interface ValueProvider<T> {
    T get();
}
