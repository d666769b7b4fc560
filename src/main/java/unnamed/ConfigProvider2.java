/*
 * Supplies an Availability through a delegate provider, with a static default instance built from
 * DefaultAvailability so isEnabled can answer without a provider of the caller's own.
 */
package unnamed;

public final class ConfigProvider2 implements Provider {
    public final Provider<Availability> delegate;
    public static ConfigProvider2 defaultInstance;

    public static boolean isEnabled() {
        return ((Availability) defaultInstance.get()).isAvailable();
    }

    @Override
    public final Object get() {
        return (Availability) delegate.get();
    }

    static {
        // Runs when the class loads, so defaultInstance exists before isEnabled is first called.
        defaultInstance = new ConfigProvider2();
    }

    public ConfigProvider2(final Provider<Availability> delegate) {
        this.delegate = Providers.wrap(delegate);
    }

    public ConfigProvider2() {
        this(Providers.of(new DefaultAvailability()));
    }
}
