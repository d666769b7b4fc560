package unnamed;

/** What BaseApplication.getAnalytics hands out; the analytics backend is not part of this build. */
public interface AnalyticsTracker {
}
