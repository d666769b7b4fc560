package unnamed;

// Stand-in for Play services' internal memoizing flag Providers helpers (no served library exposes
// them under these names); members its callers use.
public final class Providers {
    private Providers() {
    }

    /**
     * Asks the delegate once, on the first get, and returns that value from then on.
     */
    public static <T> Provider<T> memoize(final ValueSupplier<T> delegate) {
        if (delegate == null) {
            throw new NullPointerException("delegate");
        }
        return new Provider<T>() {
            private volatile boolean done;
            private T value;

            @Override
            public T get() {
                if (!done) {
                    synchronized (this) {
                        if (!done) {
                            value = delegate.get();
                            done = true;
                        }
                    }
                }
                return value;
            }
        };
    }

    // The holders name the same memoizing wrap differently.
    public static <T> Provider<T> wrap(ValueSupplier<T> delegate) {
        return memoize(delegate);
    }

    public static <T> Provider<T> checked(ValueSupplier<T> delegate) {
        return memoize(delegate);
    }

    public static <T> Provider<T> singleton(ValueSupplier<T> delegate) {
        return memoize(delegate);
    }

    /**
     * Always returns the given instance.
     */
    public static <T> Provider<T> of(final T instance) {
        return new Provider<T>() {
            @Override
            public T get() {
                return instance;
            }
        };
    }

    public static <T> Provider<T> ofInstance(T instance) {
        return of(instance);
    }

    public static <T> Provider<T> memoizeInstance(T instance) {
        return of(instance);
    }

    public static <T> Provider<T> lazyProvider(T instance) {
        return of(instance);
    }
}
