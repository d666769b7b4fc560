package unnamed;

// Stand-in for the Play services measurement default behind FeatureFlags3 (no served library
// exposes it under this name); both flags default to off.
public final class FlagProvider implements FeatureFlagState {
    @Override
    public boolean isPrimaryEnabled() {
        return false;
    }

    @Override
    public boolean isSecondaryEnabled() {
        return false;
    }
}
