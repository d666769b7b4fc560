package unnamed;

// Stand-in for the Play services flag default behind CastFeatureFlags and FeatureFlagsProvider (no
// served library exposes it under this name); every flag defaults to off.
public final class FeatureFlagsFactory extends FeatureFlagsImpl implements FeatureFlags2 {
    @Override
    public boolean isShuffleEnabled() {
        return false;
    }

    @Override
    public boolean isRepeatEnabled() {
        return false;
    }
}
