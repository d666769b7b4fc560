/*
 * Gives process-wide access to a FeatureConfig through a static instance, and isEnabled reads the
 * flag from whatever config that source supplies. The default constructor builds the source from a
 * new FeatureModule, passed through Providers.checked.
 */
package unnamed;

public final class FeatureProvider
        implements Provider {

    public static FeatureProvider instance =
            new FeatureProvider();

    public static boolean isEnabled() {
        return ((FeatureConfig) instance.get()).isEnabled();
    }

    public final Provider<FeatureConfig> source;

    public FeatureProvider(
            Provider<FeatureConfig> source) {
        this.source = Providers.checked(source);
    }

    public FeatureProvider() {
        this(Providers.of(
                new FeatureModule()));
    }

    @Override
    public final Object get() {
        return source.get();
    }
}
