/*
 * Implements CastStatusSource with every method throwing NoSuchMethodError, so any call fails at
 * runtime instead of returning a value.
 */
package unnamed;

public final class NullCastStatus implements CastStatusSource {
    @Override // unnamed.CastStatusSource
    public final int getStatusCode() {
        throw new NoSuchMethodError();
    }

    @Override // unnamed.CastStatusSource
    public final boolean isAvailable() {
        throw new NoSuchMethodError();
    }

    @Override // unnamed.CastStatusSource
    public final AnalyticsContract getAnalytics() {
        throw new NoSuchMethodError();
    }
}
