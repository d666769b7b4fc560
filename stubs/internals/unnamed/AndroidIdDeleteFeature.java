package unnamed;

// Stand-in for the Play services measurement flag view that MeasurementFeatureFlags implements (no
// served library exposes it under this name).
public interface AndroidIdDeleteFeature {
    boolean isAndroidIdDeleteEnabled();
}
