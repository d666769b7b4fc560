/*
 * Supplies a FeatureFlags4 by wrapping a given provider with Providers.memoize. The static
 * instance wraps a FeatureFlagsImpl, and isEnabled reads the flag through that instance.
 */
package unnamed;

/**
 * Supplies the feature flags through a memoized provider.
 */
public final class FlagSupplier implements Provider {

    public FlagSupplier(Provider<FeatureFlags4> args) {
        provider = Providers.memoize(args);
    }

    public static FlagSupplier instance = new FlagSupplier();

    public FlagSupplier() {
        this(Providers.of(new FeatureFlagsImpl()));
    }

    /**
     * The cast is needed because get is declared to return Object.
     */
    public static boolean isEnabled() {
        return ((FeatureFlags4) instance.get()).isEnabled();
    }

    public final Provider<FeatureFlags4> provider;
    @Override
    public final Object get() {
        return provider.get();
    }
}
