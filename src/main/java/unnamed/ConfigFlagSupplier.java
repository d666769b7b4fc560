/*
 * Holds a shared Provider of ConfigFlags, by default built by Providers.of from a new
 * DefaultConfigFlags, and exposes the flags' enabled state through a static shortcut.
 */
package unnamed;

public final class ConfigFlagSupplier implements Provider {
    /**
     * Not final, so assigning another instance changes what isEnabled reports.
     */
    public static ConfigFlagSupplier INSTANCE = new ConfigFlagSupplier();
    public final Provider<ConfigFlags> supplier;

    public ConfigFlagSupplier(Provider<ConfigFlags> supplier) {
        this.supplier = Providers.wrap(supplier);
    }

    public static boolean isEnabled() {
        return ((ConfigFlags) ConfigFlagSupplier.INSTANCE.get()).isEnabled();
    }

    @Override
    public final Object get() {
        return supplier.get();
    }

    public ConfigFlagSupplier() {
        this(Providers.of(new DefaultConfigFlags()));
    }
}
