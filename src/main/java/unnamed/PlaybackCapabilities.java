/*
 * Read-only set of boolean playback states, from enabled and seekable to favorite.
 */
package unnamed;

public interface PlaybackCapabilities {
    boolean isEnabled();

    boolean isSeekable();

    boolean isPlaying();

    boolean isShuffled();

    boolean isRepeating();

    boolean isMuted();

    boolean isFavorite();
}
