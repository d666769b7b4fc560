package unnamed;

// Stand-in for Play services' internal supplier helpers, as FeatureFlagHolder names them; they
// defer to Providers.
public final class ValueProviders {
    private ValueProviders() {
    }

    public static <T> Provider<T> instanceOf(T instance) {
        return Providers.of(instance);
    }

    public static <T> Provider<T> doubleCheck(ValueProvider<T> delegate) {
        return Providers.memoize(delegate::get);
    }
}
