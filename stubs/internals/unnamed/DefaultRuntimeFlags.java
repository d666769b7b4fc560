package unnamed;

// Stand-in for the Play services measurement default behind RuntimeFlagSupplier (no served library exposes it under
// this name); the flag defaults to off.
public final class DefaultRuntimeFlags implements RuntimeFlags {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
