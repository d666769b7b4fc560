package unnamed;

// Stand-in for the Play services measurement flag view that AttributionCacheFlags implements and
// ClockProvider reads (no served library exposes it under this name).
public interface AttributionCacheConfig {
    boolean isCacheEnabled();

    long getCacheTtl();

    // ClockProvider's names for the two flags.
    default boolean isEnabled() {
        return isCacheEnabled();
    }

    default long getDuration() {
        return getCacheTtl();
    }
}
