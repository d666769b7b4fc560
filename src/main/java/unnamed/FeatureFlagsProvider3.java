/*
 * Supplies FeatureFlags through a provider. The main constructor wraps any provider with
 * Providers.singleton, and the default constructor starts from a new FeatureFlagsImpl.
 */
package unnamed;
import unnamed.FeatureFlags4.FeatureFlags;

public final class FeatureFlagsProvider3 implements Provider {
    public static FeatureFlagsProvider3 instance = new FeatureFlagsProvider3();
    public final Provider<FeatureFlags> provider;

    public FeatureFlagsProvider3(Provider<FeatureFlags> provider) {
        this.provider = Providers.singleton(provider);
    }

    /**
     * Reads through the static instance, which is not final, so replacing instance changes what
     * later calls return.
     */
    public static boolean isEnabled() {
        return ((FeatureFlags) instance.get()).isEnabled();
    }

    @Override
    public final Object get() {
        return (FeatureFlags) this.provider.get();
    }

    public FeatureFlagsProvider3() {
        this(Providers.ofInstance(new FeatureFlagsImpl()));
    }
}
