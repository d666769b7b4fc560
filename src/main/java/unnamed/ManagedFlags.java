/*
 * Exposes two flags of a Toggleable, by default a DefaultToggleable, through the shared static
 * instance; the supplier is wrapped with Providers.memoize, and get simply returns what that
 * wrapper yields.
 */
package unnamed;

public final class ManagedFlags implements Provider {
    public static ManagedFlags instance = new ManagedFlags();
    public final Provider<Toggleable> provider;

    public ManagedFlags(Provider<Toggleable> provider) {
        this.provider = Providers.memoize(provider);
    }

    public ManagedFlags() {
        this(Providers.ofInstance(new DefaultToggleable()));
    }

    /**
     * Goes through the static instance, so replacing ManagedFlags.instance changes what both
     * static checks report.
     */
    public static boolean isFeatureOneEnabled() {
        return ((Toggleable) ManagedFlags.instance.get()).isEnabled();
    }

    public static boolean isFeatureTwoEnabled() {
        return ((Toggleable) ManagedFlags.instance.get()).isVisible();
    }

    @Override
    public final Object get() {
        return (Toggleable) this.provider.get();
    }
}
