package unnamed;

// Stand-in for the Play services measurement default behind ConfigHolder2 (no served library exposes it under
// this name); the flag defaults to off.
public final class ConfigFactory2 implements Config {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
