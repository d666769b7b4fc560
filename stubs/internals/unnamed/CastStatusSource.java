// Stand-in for the cast internal status source interface (zz-named in cast 18.1.0); members its callers use.
package unnamed;

public interface CastStatusSource {
    int getStatusCode();

    boolean isAvailable();

    AnalyticsContract getAnalytics();
}
