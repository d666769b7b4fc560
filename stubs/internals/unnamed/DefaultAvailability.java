package unnamed;

// Stand-in for the Play services measurement default behind ConfigProvider2 (no served library
// exposes it under this name); the flag defaults to off.
public final class DefaultAvailability implements Availability {
    @Override
    public boolean isAvailable() {
        return false;
    }
}
