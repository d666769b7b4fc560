/*
 * Defines a boolean config flag under the measurement package namespace, defaulting to true, and
 * reports its current value as whether Android ID deletion is enabled.
 */
package unnamed;

public final class MeasurementFeatureFlags implements AndroidIdDeleteFeature {
    public static final ConfigFlag<Boolean> DELETE_ANDROID_ID;

    static {
        ConfigFactory configFactory = new ConfigFactory(ConfigNamespaces.forPackage("com.google.android.gms.measurement"));
        DELETE_ANDROID_ID = configFactory.createFlag("measurement.androidId.delete_feature", true);
        configFactory.createFlag("measurement.log_androidId_enabled", false);
    }

    @Override
    public final boolean isAndroidIdDeleteEnabled() {
        return DELETE_ANDROID_ID.getValue().booleanValue();
    }
}
