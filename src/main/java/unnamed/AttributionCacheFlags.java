/*
 * Exposes two measurement config flags: whether the attribution cache is enabled, and its
 * time-to-live. Each getter reads through ConfigFlag.get on every call instead of caching the
 * value.
 */
package unnamed;

/**
 * Gets the values for the attribution cache flags.
 */
public final class AttributionCacheFlags implements AttributionCacheConfig {
    public static final ConfigFlag<Boolean> attributionCacheEnabled;
    public static final ConfigFlag<Long> attributionCacheTtl;

    static {
        ConfigFactory builder = new ConfigFactory(ConfigNamespaces.forPackage("com.google.android.gms.measurement"));

        attributionCacheEnabled = builder.createBoolean("measurement.sdk.attribution.cache", true);
        // The default TTL is 604800000 ms, which is 604800 s, or 7 days of 86400 s each.
        attributionCacheTtl = builder.createLong("measurement.sdk.attribution.cache.ttl", 604800000L);
    }

    @Override
    public final boolean isCacheEnabled() {
        return attributionCacheEnabled.get().booleanValue();
    }

    @Override
    public final long getCacheTtl() {
        return attributionCacheTtl.get().longValue();
    }
}
