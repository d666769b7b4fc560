package unnamed;

// Stand-in for the Play services measurement default behind FeatureFlags6 (no served library exposes it under
// this name); the flag defaults to off.
public final class FlagSetImpl implements FlagSet {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
