package unnamed;

// Stand-in for the Play services measurement flag view that ScreenViewFlags implements (no served
// library exposes it under this name).
public interface ScreenViewConfig {
    boolean isManualScreenViewLoggingEnabled();

    boolean isAutomaticReportingDisabled();

    boolean isScreenReportingSupported();
}
