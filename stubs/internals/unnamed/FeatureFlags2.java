package unnamed;

// Stand-in for the Play services flag view that CastFeatureFlags reads (no served library exposes
// it under this name).
public interface FeatureFlags2 {
    boolean isShuffleEnabled();

    boolean isRepeatEnabled();
}
