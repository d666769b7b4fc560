/*
 * Supplies a ReadinessState through a provider wrapped with Providers.singleton, by default built
 * from a new ReadinessStateImpl.
 */
package unnamed;

public final class FeatureGateProvider implements Provider {
    public static FeatureGateProvider instance = new FeatureGateProvider();
    public final Provider<ReadinessState> provider;

    @Override
    public final Object get() {
        return (ReadinessState) this.provider.get();
    }

    public FeatureGateProvider(Provider<ReadinessState> provider) {
        this.provider = Providers.singleton(provider);
    }

    /**
     * isFeatureEnabled reads isReady and isExtraFeatureEnabled reads isActive, both on the
     * ReadinessState returned by the static instance.
     */
    public static boolean isFeatureEnabled() {
        return ((ReadinessState) instance.get()).isReady();
    }

    public static boolean isExtraFeatureEnabled() {
        return ((ReadinessState) instance.get()).isActive();
    }

    public FeatureGateProvider() {
        this(Providers.ofInstance(new ReadinessStateImpl()));
    }
}
