package unnamed;

// Stand-in for the Play services measurement flag view that FlagSupplier reads (no served library
// exposes it under this name).
public interface FeatureFlags4 {
    boolean isEnabled();

    /**
     * The flag view FeatureFlagsProvider, FeatureFlagsProvider3 and FeatureFlagHolder import under
     * this name (the top-level FeatureFlags is a holder class).
     */
    interface FeatureFlags extends FeatureFlags4 {
        boolean isAvailable();
    }
}
