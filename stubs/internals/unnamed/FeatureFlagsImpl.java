package unnamed;

// Stand-in for the Play services measurement default behind FlagSupplier, FeatureFlagsProvider3 and
// FeatureFlagHolder (no served library exposes it under this name); the flags default to off.
public class FeatureFlagsImpl implements FeatureFlags4.FeatureFlags {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}
