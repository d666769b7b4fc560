package unnamed;

// Stand-in for Play services' internal memoizing flag Provider (no served library exposes it under
// these member names); members its callers use.
/**
 * Hands out a value. CastFeatureFlags calls the read getFlags, the other holders get; each defaults
 * to the other, so an implementation overrides one of the two.
 */
public interface Provider<T> extends ValueSupplier<T>, ValueProvider<T> {
    @Override
    default T get() {
        return getFlags();
    }

    default T getFlags() {
        return get();
    }
}
