/*
 * Exposes playback state checks as static methods, each reading from a shared, replaceable
 * PlaybackCapabilities instance. The default instance wraps a DefaultFeatureConfig, and any
 * provider passed in goes through Providers.memoize first.
 */
package unnamed;

public final class FeatureFlags
    implements Provider
{

    /**
     * Public and non-final, so it can be swapped for a FeatureFlags built on another provider;
     * every static check reads this field at call time.
     */
    public static FeatureFlags instance = new FeatureFlags();
    public final Provider<PlaybackCapabilities> provider;

    public static boolean isEnabled()
    {
        return ((PlaybackCapabilities)instance.get()).isEnabled();
    }

    public static boolean isSeekable() {
        return ((PlaybackCapabilities)instance.get()).isSeekable();
    }

    public static boolean isPlaying() {
        return ((PlaybackCapabilities)instance.get()).isPlaying();
    }

    public static boolean isShuffled() {
        return ((PlaybackCapabilities)instance.get()).isShuffled();
    }

    public static boolean isRepeating() {
        return ((PlaybackCapabilities)instance.get()).isRepeating();
    }

    public static boolean isMuted() {
        return ((PlaybackCapabilities)instance.get()).isMuted();
    }

    public static boolean isFavorite() {
        return ((PlaybackCapabilities)instance.get()).isFavorite();
    }

    @Override
    public final Object get()
    {
        return (PlaybackCapabilities)provider.get();
    }

    public FeatureFlags(Provider<PlaybackCapabilities> provider1)
    {
        provider = Providers.memoize(provider1);
    }

    public FeatureFlags()
    {
        this(Providers.memoizeInstance(new DefaultFeatureConfig()));
    }
}
