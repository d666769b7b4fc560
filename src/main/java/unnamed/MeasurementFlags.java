/*
 * Boolean flag provider whose auto-play answer is the constant true and whose shuffle answer comes
 * from a config flag created with the value true.
 */
package unnamed;

public final class MeasurementFlags implements BooleanFlagProvider {
    public static final ConfigFlag<Boolean> engagementTimeMainThreadFlag = new ConfigFactory(ConfigNamespaces.forPackage("com.google.android.gms.measurement")).createFlag("measurement.engagement_time_main_thread", true);

    @Override
    public final boolean isAutoPlayEnabled() {
        return true;
    }
    @Override
    public final boolean isShuffleEnabled() {
        // booleanValue() throws NullPointerException if the flag ever yields null.
        return engagementTimeMainThreadFlag.getValue().booleanValue();
    }
}
