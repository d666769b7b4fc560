/*
 * Process-wide holder of a FlagSet: the supplier is wrapped by Providers.memoize, and isEnabled
 * reads the flag from INSTANCE.
 */
package unnamed;

public final class FeatureFlags6 implements ValueSupplier {
    public final ValueSupplier<FlagSet> provider;

    public static boolean isEnabled() {
        return ((FlagSet) INSTANCE.get()).isEnabled();
    }

    public FeatureFlags6() {
        this(Providers.ofInstance(new FlagSetImpl()));
    }

    public FeatureFlags6(ValueSupplier<FlagSet> feature) {
        this.provider = Providers.memoize(feature);
    }

    @Override
    public final Object get() {
        return (FlagSet) provider.get();
    }

    /**
     * INSTANCE is public and not final, so assigning another FeatureFlags6 changes what isEnabled
     * reads.
     */
    public static FeatureFlags6 INSTANCE = new FeatureFlags6();
}
