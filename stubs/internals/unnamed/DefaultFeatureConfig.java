package unnamed;

// Stand-in for the Play services measurement default behind FeatureFlags (no served library exposes
// it under this name); every flag defaults to off.
public final class DefaultFeatureConfig implements PlaybackCapabilities {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isShuffled() {
        return false;
    }

    @Override
    public boolean isRepeating() {
        return false;
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public boolean isFavorite() {
        return false;
    }
}
