/*
 * Answers feature-flag checks through a shared static instance: the static methods call get on it,
 * which reads the provider it holds. Every constructor passes that provider through
 * Providers.wrap, and the no-argument constructor supplies Providers.lazyProvider over a new
 * FlagProvider.
 */
package unnamed;

public final class FeatureFlags3 implements Provider<FeatureFlagState> {

    public final Provider<FeatureFlagState> provider;

    public FeatureFlags3() {
        this(Providers.lazyProvider(new FlagProvider()));
    }

    public FeatureFlags3(Provider<FeatureFlagState> provider) {
        this.provider = Providers.wrap(provider);
    }

    public static boolean isPrimaryEnabled() {
        return instance.get().isPrimaryEnabled();
    }

    public static boolean isSecondaryEnabled() {
        return instance.get().isSecondaryEnabled();
    }

    @Override
    public final FeatureFlagState get() {
        return provider.get();
    }

    public static FeatureFlags3 instance = new FeatureFlags3();
}
