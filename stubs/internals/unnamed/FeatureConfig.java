package unnamed;

// Stand-in for the Play services measurement flag view that FeatureProvider reads (no served library exposes it
// under this name).
public interface FeatureConfig {
    boolean isEnabled();
}
