package unnamed;

// Stand-in for the Play services measurement default behind ConfigHolder and ConfigFlagSupplier (no
// served library exposes it under this name); flags default to off, zero and empty.
public class DefaultConfigFlags implements ConfigFlags {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isFeatureEnabled() {
        return false;
    }

    @Override
    public double getDoubleValue() {
        return 0.0;
    }

    @Override
    public long getLongValue() {
        return 0L;
    }

    @Override
    public long getLongValueAlt() {
        return 0L;
    }

    @Override
    public String getStringValue() {
        return "";
    }
}
