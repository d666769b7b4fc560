package unnamed;

/** The tracker MainApplication hands out; events themselves go to the log through Analytics. */
public class DefaultAnalyticsProvider implements AnalyticsProvider {
}
