/*
 * Playback states, with helpers that treat playing and buffering as a single active state.
 */
package unnamed;

public enum PlaybackState {
    STATE_NONE,
    STATE_STOPPED,
    STATE_PAUSED,
    STATE_PLAYING,
    STATE_BUFFERING;

    public static boolean isActive(PlaybackState state) {
        return state == STATE_PLAYING
              || state == STATE_BUFFERING;
    }

    /**
     * Returns true for identical states, including two nulls, and for the playing/buffering pair
     * in either order. For example, STATE_PAUSED with STATE_STOPPED gives false.
     */
    public static boolean isEquivalent(PlaybackState lhs, PlaybackState rhs) {
        if (lhs == rhs) {
            return true;
        }

        final PlaybackState playing = STATE_PLAYING;
        final PlaybackState buffering = STATE_BUFFERING;
        if (lhs == playing && rhs == buffering) {
            return true;
        } else if (lhs == buffering && rhs == playing) {
            return true;
        }
        return false;
    }
}
