/*
 * Defines measurement config flags in one namespace and reports the bundle limit per iteration,
 * which defaults to 2 when no override is set.
 */
package unnamed;

public final class MaxBundlesFlag implements MaxBundlesSource {
    public static final ConfigFlag<Long> maxBundlesPerIteration;

    static {
        ConfigFactory configFactory = new ConfigFactory(ConfigNamespaces.of("com.google.android.gms.measurement"));
        // This result is not kept; only the second flag is read by this class.
        configFactory.defineLong("measurement.id.max_bundles_per_iteration", 0L);
        maxBundlesPerIteration = configFactory.defineLong("measurement.max_bundles_per_iteration", 2L);
    }

    public final long getMaxBundles() {
        return maxBundlesPerIteration.get();
    }
}
