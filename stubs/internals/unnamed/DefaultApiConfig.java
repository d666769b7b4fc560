package unnamed;

// Stand-in for the Play services measurement default behind ApiFlags (no served library exposes it under
// this name); the flag defaults to off.
public final class DefaultApiConfig implements ApiConfig {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
