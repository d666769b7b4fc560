/*
 * Holds a shared Provider of RuntimeFlags, by default built by Providers.of from a new
 * DefaultRuntimeFlags, and exposes the flags' enabled state through a static shortcut.
 */
package unnamed;

public final class RuntimeFlagSupplier implements Provider {
    /**
     * Not final, so assigning another instance changes what isEnabled reports.
     */
    public static RuntimeFlagSupplier INSTANCE = new RuntimeFlagSupplier();
    public final Provider<RuntimeFlags> supplier;

    public RuntimeFlagSupplier(Provider<RuntimeFlags> supplier) {
        this.supplier = Providers.wrap(supplier);
    }

    public static boolean isEnabled() {
        return ((RuntimeFlags) RuntimeFlagSupplier.INSTANCE.get()).isEnabled();
    }

    @Override
    public final Object get() {
        return supplier.get();
    }

    public RuntimeFlagSupplier() {
        this(Providers.of(new DefaultRuntimeFlags()));
    }
}
