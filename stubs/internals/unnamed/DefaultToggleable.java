package unnamed;

// Stand-in for the Play services measurement default behind ManagedFlags (no served library exposes
// it under this name); both flags default to off.
public final class DefaultToggleable implements Toggleable {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return false;
    }
}
