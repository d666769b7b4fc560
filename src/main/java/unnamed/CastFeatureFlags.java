/*
 * Supplies a FeatureFlags2 object through a delegate Provider, which get and getFlags consult on
 * every call. The static shuffle and repeat helpers read through one shared instance whose
 * delegate comes from a FeatureFlagsFactory.
 */
package unnamed;

public final class CastFeatureFlags implements Provider {
    public static CastFeatureFlags instance = new CastFeatureFlags();

    public final Provider<FeatureFlags2> delegate;

    public static boolean isShuffleEnabled() {
        return ((FeatureFlags2) instance.getFlags()).isShuffleEnabled();
    }

    public static boolean isRepeatEnabled() {
        return ((FeatureFlags2) instance.getFlags()).isRepeatEnabled();
    }

    @Override
    public final Object get() {
        return getFlags();
    }

    public final Object getFlags() {
        return this.delegate.get();
    }

    public CastFeatureFlags(Provider<FeatureFlags2> provider) {
        this.delegate = Providers.wrap(provider);
    }

    public CastFeatureFlags() {
        this(Providers.of(new FeatureFlagsFactory()));
    }
}
