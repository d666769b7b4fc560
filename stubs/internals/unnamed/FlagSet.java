package unnamed;

// Stand-in for the Play services measurement flag view that FeatureFlags6 reads (no served library exposes it
// under this name).
public interface FlagSet {
    boolean isEnabled();
}
