/*
 * Read-only queries for playback and connection state: playing, paused, buffering, connected and
 * muted.
 */
package unnamed;

public interface PlaybackState2 {

    boolean isPlaying();

    boolean isPaused();

    boolean isBuffering();

    boolean isConnected();

    boolean isMuted();
}
