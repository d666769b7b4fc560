package unnamed;

// Stand-in for the Play services measurement default behind FeatureProvider (no served library exposes it under
// this name); the flag defaults to off.
public final class FeatureModule implements FeatureConfig {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
