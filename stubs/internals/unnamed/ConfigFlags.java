package unnamed;

// Stand-in for the Play services measurement flag view that ConfigHolder, ConfigFlagSupplier and
// ConfigProvider read (no served library exposes it under this name).
public interface ConfigFlags {
    boolean isEnabled();

    boolean isFeatureEnabled();

    double getDoubleValue();

    long getLongValue();

    long getLongValueAlt();

    String getStringValue();
}
