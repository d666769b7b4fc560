package unnamed;

// Stand-in for the Play services measurement default behind FeatureGateProvider (no served library
// exposes it under this name); both flags default to off.
public final class ReadinessStateImpl implements ReadinessState {
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
