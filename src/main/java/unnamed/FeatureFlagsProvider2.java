/*
 * Reads two boolean flags from a FlagSource. The source comes from a wrapped Provider held by a
 * shared static instance, which by default wraps a DefaultFlagsProvider.
 */
package unnamed;

public final class FeatureFlagsProvider2 implements Provider {
    public final Provider<FlagSource> flags;

    public FeatureFlagsProvider2(Provider<FlagSource> flags) {
        this.flags = Providers.wrap(flags);
    }

    public FeatureFlagsProvider2() {
        this(Providers.ofInstance(new DefaultFlagsProvider()));
    }

    /**
     * Both static checks read through this field, so replacing it changes what they report.
     */
    public static FeatureFlagsProvider2 instance = new FeatureFlagsProvider2();

    public static boolean isFlagOne() {
        return ((FlagSource) instance.get()).isEnabled();
    }

    public static boolean isFlagTwo() {
        return ((FlagSource) instance.get()).isSupported();
    }

    @Override
    public final Object get() {
        return flags.get();
    }
}
