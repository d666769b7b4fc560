package unnamed;

/** The application's analytics tracker (MainApplication.getAnalytics). */
public interface AnalyticsProvider extends AnalyticsTracker {
}
