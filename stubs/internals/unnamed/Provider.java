package unnamed;

// Stand-in for Play services' internal memoizing flag Provider (no served library exposes it under
// these member names); members its callers use.
/**
 * Hands out a value.
 */
public interface Provider<T> extends ValueSupplier<T>, ValueProvider<T> {
    @Override
    T get();
}
