/*
 * Gives process-wide access to an AttributionCacheConfig through a static instance, and the two
 * static helpers read isEnabled and getDuration from whatever config that instance's source
 * supplies. The no-argument constructor wraps a new AttributionCacheFlags, and the other
 * constructor accepts any source after passing it through Providers.checked.
 */
package unnamed;

public final class ClockProvider
        implements Provider {

    public static ClockProvider instance =
            new ClockProvider();

    public static boolean isEnabled() {
        return ((AttributionCacheConfig) instance.get()).isEnabled();
    }

    public static long getDuration() {
        return ((AttributionCacheConfig) instance.get()).getDuration();
    }

    public final Provider<AttributionCacheConfig> source;

    public ClockProvider(
            Provider<AttributionCacheConfig> source) {
        this.source = Providers.checked(source);
    }

    public ClockProvider() {
        this(Providers.of(
                new AttributionCacheFlags()));
    }

    @Override
    public final Object get() {
        return source.get();
    }
}
