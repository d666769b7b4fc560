/*
 * Supplies TimeSource values through a provider wrapped with Providers.memoize. The static
 * instance wraps a DefaultTimeSource, and getTimestamp returns now() from whatever that instance
 * provides.
 */
package unnamed;

public final class TimeSourceProvider implements Provider {

    public final Provider<TimeSource> provider;

    @Override
    public final Object get() {
        return (TimeSource) provider.get();
    }

    public static TimeSourceProvider instance = new TimeSourceProvider();

    public TimeSourceProvider(Provider<TimeSource> provider) {
        this.provider = Providers.memoize(provider);
    }

    public TimeSourceProvider() {
        this(Providers.of(new DefaultTimeSource()));
    }

    public static long getTimestamp() {
        return ((TimeSource) instance.get()).now();
    }
}
