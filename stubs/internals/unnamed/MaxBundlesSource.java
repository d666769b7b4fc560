package unnamed;

// Stand-in for the Play services measurement flag view that MaxBundlesFlag implements (no served
// library exposes it under this name).
public interface MaxBundlesSource {
    long getMaxBundles();
}
