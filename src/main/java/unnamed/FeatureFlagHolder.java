/*
 * Holds a wrapped provider of FeatureFlags and exposes one shared instance. The static isEnabled
 * check goes through that instance's get(), which returns whatever the wrapped provider yields.
 */
package unnamed;
import unnamed.FeatureFlags4.FeatureFlags;

public final class FeatureFlagHolder implements ValueProvider {

    // Shared instance.
    public static FeatureFlagHolder instance = new FeatureFlagHolder();

    // Provider of the feature flags.
    public final ValueProvider<FeatureFlags> provider;

    public FeatureFlagHolder() {
        this(ValueProviders.instanceOf(new FeatureFlagsImpl()));
    }

    public FeatureFlagHolder(ValueProvider<FeatureFlags> provider) {
        // The given provider is stored only after passing through ValueProviders.doubleCheck, so
        // get() always reads through that wrapper.
        this.provider = ValueProviders.doubleCheck(provider);
    }


    public static boolean isEnabled() {
        return ((FeatureFlags) instance.get()).isEnabled();
    }

    @Override
    public final Object get() {
        return (FeatureFlags) provider.get();
    }
}
