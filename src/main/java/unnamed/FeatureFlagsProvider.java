/*
 * Supplies FeatureFlags through a shared static instance whose provider defaults to one built
 * around FeatureFlagsFactory. isEnabled and isAvailable fetch flags through instance.get() and
 * cast the result, so any provider given must yield FeatureFlags.
 */
package unnamed;
import unnamed.FeatureFlags4.FeatureFlags;

public final class FeatureFlagsProvider implements Provider {
    public static FeatureFlagsProvider instance = new FeatureFlagsProvider();
    public final Provider<FeatureFlags> provider;

    public FeatureFlagsProvider(Provider<FeatureFlags> provider) {
        this.provider = Providers.wrap(provider);
    }

    public FeatureFlagsProvider() {
        this(Providers.of(new FeatureFlagsFactory()));
    }

    @Override
    public final Object get() {
        return provider.get();
    }

    public static boolean isEnabled() {
        return ((FeatureFlags) instance.get()).isEnabled();
    }

    public static boolean isAvailable() {
        return ((FeatureFlags) instance.get()).isAvailable();
    }
}
