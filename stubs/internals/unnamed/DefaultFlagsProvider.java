package unnamed;

// Stand-in for the Play services measurement default behind FeatureFlagsProvider2 (no served
// library exposes it under this name); both flags default to off.
public final class DefaultFlagsProvider implements FlagSource {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
