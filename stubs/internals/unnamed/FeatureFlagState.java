package unnamed;

// Stand-in for the Play services measurement flag view that FeatureFlags3 reads (no served library
// exposes it under this name).
public interface FeatureFlagState {
    boolean isPrimaryEnabled();

    boolean isSecondaryEnabled();
}
