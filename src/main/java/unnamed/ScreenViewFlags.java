/*
 * Backs the screen-view configuration with two boolean flags that are created once, during class
 * initialization, from a factory bound to the measurement content URI, each with true as its
 * second argument. The first two getters read each flag's current value through get; screen
 * reporting support is a constant true.
 */
package unnamed;

public final class ScreenViewFlags implements ScreenViewConfig
{
    public static final ConfigFlag<Boolean> manualScreenViewLogging;
    public static final ConfigFlag<Boolean> disablingAutomaticReporting;

    static {
        // Runs once when the class is first initialized, so both flags exist before any getter can
        // read them.
        final ConfigFactory factory = new ConfigFactory(ConfigNamespaces.contentUriFor("com.google.android.gms.measurement"));
        manualScreenViewLogging = factory.createFlag("measurement.sdk.screen.manual_screen_view_logging", true);
        disablingAutomaticReporting = factory.createFlag("measurement.sdk.screen.disabling_automatic_reporting", true);
    }

    @Override
    public final boolean isManualScreenViewLoggingEnabled() {
        return ScreenViewFlags.manualScreenViewLogging.get().booleanValue();
    }

    @Override
    public final boolean isAutomaticReportingDisabled() {
        return ScreenViewFlags.disablingAutomaticReporting.get().booleanValue();
    }

    @Override
    public final boolean isScreenReportingSupported() {
        return true;
    }
}
